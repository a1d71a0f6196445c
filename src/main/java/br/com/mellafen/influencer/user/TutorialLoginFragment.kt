/*
 * Inflates the last tutorial page without attaching it to the container, then wires its two
 * buttons so that each one starts its screen (LoginActivity or CadastroActivity) from the hosting
 * activity.
 */
package br.com.mellafen.influencer.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import br.com.mellafen.influencer.R
import org.jetbrains.anko.startActivity

/**
 * The tutorial's closing page, leading to login and to sign-up.
 */
class TutorialLoginFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_tutorial_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The `!!` needs the fragment to still be attached to its activity when the tap arrives.
        view.findViewById<Button>(R.id.btnLogin).setOnClickListener { activity!!.startActivity<LoginActivity>() }
        view.findViewById<Button>(R.id.btnCadastro).setOnClickListener { activity!!.startActivity<CadastroActivity>() }
    }
}
