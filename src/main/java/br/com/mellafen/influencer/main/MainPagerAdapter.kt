package br.com.mellafen.influencer.main

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import br.com.mellafen.influencer.extras.ExtrasFragment
import br.com.mellafen.influencer.posts.PostsFragment
import br.com.mellafen.influencer.user.AccountFragment
import br.com.mellafen.influencer.vip.VipFragment

/**
 * One instance of each page is kept, so setCategoryPosts and customerSubscriberChanged reach the
 * same fragments that getItem returns.
 */
class MainPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm) {
    private val postsFragment = PostsFragment()
    private val vipFragment = VipFragment()
    private val accountFragment = AccountFragment()
    private val extrasFragment = ExtrasFragment()

    override fun getItem(position: Int): Fragment {
        // Position 3, and any other position, falls through to the extras page. getCount keeps the
        // pager at four pages.
        return when(position) {
            0-> postsFragment
            1-> vipFragment
            2-> accountFragment
            else-> extrasFragment
        }
    }

    fun setCategoryPosts(idCategory: Int?) {
        postsFragment.setCategoryPosts(idCategory)
    }

    fun customerSubscriberChanged() {
        postsFragment.cutomerSubscriberChanged()
        vipFragment.cutomerSubscriberChanged()
    }

    override fun getCount(): Int = 4
}
