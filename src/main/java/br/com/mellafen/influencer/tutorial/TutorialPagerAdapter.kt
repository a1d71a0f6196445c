/*
 * Feeds the tutorial pager: each position below the item count gets a TutorialFragment for that
 * item, and the one position after them gets a TutorialLoginFragment.
 */
package br.com.mellafen.influencer.tutorial

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import br.com.mellafen.influencer.user.TutorialLoginFragment

class TutorialPagerAdapter(fm: FragmentManager?,
                           val itemsTutorial: MutableList<ItemTutorial> = mutableListOf())
    : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return if (position < itemsTutorial.size) {
            TutorialFragment.newInstance(itemsTutorial.get(position))
        } else {
            TutorialLoginFragment()
        }
    }

    // One extra page after the tutorial items for the login screen
    override fun getCount(): Int = itemsTutorial.size + 1

    /**
     * Every tab gets the same bullet character as its title, so the tab strip reads as a row of
     * page dots.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return  "\u2022"
    }
}
