/*
 * Supplies the four pages of the main pager and forwards category and subscription changes to the
 * page fragments currently in use. getItem hands out the held fragments by position, and
 * instantiateItem replaces each field with whatever fragment FragmentPagerAdapter actually
 * returns, whether that is the one getItem gave or one it already had. The two forwarding methods
 * then act on those fields, so they reach the attached pages.
 */
package br.com.mellafen.influencer.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

import br.com.mellafen.influencer.extras.ExtrasFragment
import br.com.mellafen.influencer.posts.PostsFragment
import br.com.mellafen.influencer.user.AccountFragment
import br.com.mellafen.influencer.vip.VipFragment

/**
 * One instance of each page is kept, so setCategoryPosts and customerSubscriberChanged reach the
 * same fragments that getItem returns; after a recreation they are the ones the manager restored.
 */
class MainPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm) {
    private var postsFragment = PostsFragment()
    private var vipFragment = VipFragment()
    private var accountFragment = AccountFragment()
    private var extrasFragment = ExtrasFragment()

    override fun getItem(position: Int): Fragment {
        return when(position) {
            0-> postsFragment
            1-> vipFragment
            // Any position other than 0 to 2 falls here; with getCount at 4, that is only position
            // 3.
            2-> accountFragment
            else-> extrasFragment
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        // Matching by type rather than by position keeps the field in sync even when super returns
        // an existing fragment instead of calling getItem.
        when (fragment) {
            is PostsFragment -> postsFragment = fragment
            is VipFragment -> vipFragment = fragment
            is AccountFragment -> accountFragment = fragment
            is ExtrasFragment -> extrasFragment = fragment
        }
        return fragment
    }

    fun setCategoryPosts(idCategory: Int?) {
        postsFragment.setCategoryPosts(idCategory)
    }

    fun customerSubscriberChanged() {
        postsFragment.cutomerSubscriberChanged()
        vipFragment.cutomerSubscriberChanged()
    }

    /**
     * Must stay equal to the number of distinct branches in getItem.
     */
    override fun getCount(): Int = 4
}
