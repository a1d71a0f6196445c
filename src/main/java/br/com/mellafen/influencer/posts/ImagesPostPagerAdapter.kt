/*
 * Pages through a post's media list in a ViewPager, one inflated view per item. Glide loads either
 * the media URL or its thumbnail, depending on type. Taps on an image are passed to
 * onClickListener with the media item.
 */
package br.com.mellafen.influencer.posts

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import br.com.mellafen.influencer.R

import com.bumptech.glide.Glide

class ImagesPostPagerAdapter(
        val context: Context,
        val medias: List<Post.Media>,
        val onClickListener: (media: Post.Media) -> Unit): PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == obj
    }

    override fun getCount(): Int {
        return medias.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val media = medias[position]

        val view = LayoutInflater.from(context).inflate(R.layout.item_image_post, container, false)
        val image = view.findViewById<ImageView>(R.id.image)
        val icVideo = view.findViewById<ImageView>(R.id.icVideo)

        // Type 1 shows the full URL with no play icon; any other type shows the thumbnail with the
        // video icon visible.
        if (media.type == 1) {
            Glide.with(context).load(media.url).into(image)
            icVideo.visibility = View.GONE
        } else {
            Glide.with(context).load(media.thumbnail).into(image)
            icVideo.visibility = View.VISIBLE
        }

        image.setOnClickListener { onClickListener.invoke(media) }

        // The page must be added to the container here; destroyItem removes the same view when the
        // pager drops it.
        container.addView(view)


        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Every page gets the same bullet title, so a title strip shows one dot per media item.
        return "•"
    }

}
