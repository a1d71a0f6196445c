/*
 * Shows one tutorial page: newInstance stores the ItemTutorial in the argument bundle, and
 * onCreate reads it back. onViewCreated then paints the inflated layout with its background color,
 * title, text and an image loaded through Glide. If no arguments were set, tutorial stays null and
 * the view is left as inflated.
 */
package br.com.mellafen.influencer.tutorial

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import br.com.mellafen.influencer.R
import com.bumptech.glide.Glide
import org.jetbrains.anko.setBackgroundColorResource

class TutorialFragment : Fragment() {
    /**
     * Bundle key; because it is an instance property, newInstance reads it through the fresh
     * fragment it just created.
     */
    private val ARG_ITEM_TUTORIAL: String = "tuto"
    private var tutorial: ItemTutorial? = null

    companion object {
        @JvmStatic
        fun newInstance(tutorial: ItemTutorial): TutorialFragment {
            val fragment: TutorialFragment = TutorialFragment()
            val bundle: Bundle = Bundle()
            bundle.putSerializable(fragment.ARG_ITEM_TUTORIAL, tutorial)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The cast is to a non-null type, so a bundle missing this key throws instead of
            // leaving tutorial null.
            tutorial = arguments?.getSerializable(ARG_ITEM_TUTORIAL) as ItemTutorial
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tutorial?.let {
            view.setBackgroundColorResource(it.color)
            view.findViewById<TextView>(R.id.title).text = it.title
            view.findViewById<TextView>(R.id.text).text = it.text
            Glide.with(this)
                    .load(it.imageResId)
                    .into(view.findViewById<ImageView>(R.id.image))
        }
    }
}
