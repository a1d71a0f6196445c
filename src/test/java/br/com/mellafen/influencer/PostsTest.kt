/*
 * Checks the feed, the posts list on the first page of MainActivity's pager, against the local
 * ApiServer that AppDriver starts. Each test first logs in through the API, which stores the
 * customer in Prefs. It then launches MainActivity and settles, so the feed's requests and
 * callbacks finish before it reads the adapter or the rows. Server-side effects are checked on the
 * server's own post objects. Screen-side effects are checked on the adapter's posts and the texts
 * of the laid-out rows.
 */
package br.com.mellafen.influencer

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.main.MainPagerAdapter
import br.com.mellafen.influencer.posts.PostActivity
import br.com.mellafen.influencer.posts.PostsAdapter
import br.com.mellafen.influencer.posts.PostsFragment
import br.com.mellafen.influencer.util.Prefs
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PostsTest : AppTest() {

    private lateinit var main: MainActivity
    /**
     * The fragment is looked up afresh on each use, through the pager's adapter of the current
     * main, so it follows main after openFeed reassigns it.
     */
    private val fragment get() = (main.findViewById<android.support.v4.view.ViewPager>(R.id.pager).adapter as MainPagerAdapter).getItem(0) as PostsFragment
    private val adapter get() = fragment.adapter!!
    private val list get() = fragment.view!!.findViewById<RecyclerView>(R.id.recyclerPosts)

    /**
     * MainActivity is launched directly, skipping the launcher's splash. settle returns once the
     * requests and started screens stop changing.
     */
    private fun openFeed() {
        main = driver.launch(Intent(driver.app, MainActivity::class.java)) as MainActivity
        driver.settle()
    }

    /**
     * The screen is laid out first so the list has bound view holders; without that,
     * findViewHolderForAdapterPosition gives null and the !! throws.
     */
    private fun row(position: Int): View {
        driver.layout()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The click goes to a view inside the row. settle then lets the server call and its callback
     * run before the caller asserts.
     */
    private fun tap(position: Int, id: Int) {
        row(position).findViewById<View>(id).performClick()
        driver.settle()
    }

    /**
     * Reads the server's copy of the post, so an assertion shows what actually reached the API.
     */
    private fun serverPost(id: Int) = driver.server.posts.first { it.id == id }

    @Test
    fun feedPagesOnScrollAndRefreshes() {
        driver.login()
        openFeed()
        assertEquals(listOf(1, 2, 3, 4, 5), adapter.posts.map { it.id })
        assertEquals("Ana Mellafen", Prefs(driver.app).influencer.name)
        assertEquals("Look da semana", row(0).findViewById<TextView>(R.id.titlePost).text)
        assertEquals("152", row(0).findViewById<TextView>(R.id.textViews).text)
        driver.scrollToEnd(list)
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), adapter.posts.map { it.id })
        driver.pullToRefresh(fragment.view!!.findViewById(R.id.swipe))
        assertEquals(listOf(1, 2, 3, 4, 5), adapter.posts.map { it.id })
        // a non-subscriber gets the banner
        assertEquals(View.VISIBLE, fragment.view!!.findViewById<AdView>(R.id.adView).visibility)
    }

    @Test
    fun failureMessageAndNoBannerForSubscribers() {
        driver.login()
        val stored = Prefs(driver.app).customer!!
        stored.subscriber = true
        Prefs(driver.app).customer = stored
        driver.server.stop()
        openFeed()
        assertEquals(View.VISIBLE, fragment.view!!.findViewById<TextView>(R.id.msgFail).visibility)
        assertNull(fragment.view!!.findViewById<AdView>(R.id.adView))
    }

    @Test
    fun likeAndDislikeReachTheServer() {
        driver.login()
        openFeed()
        tap(0, R.id.layoutLike)
        assertTrue(adapter.posts[0].liked)
        assertEquals("2", row(0).findViewById<TextView>(R.id.textLike).text)
        assertEquals(setOf(2, 1), serverPost(1).likes)
        tap(0, R.id.layoutLike)
        assertEquals(setOf(2), serverPost(1).likes)
        assertEquals("1", row(0).findViewById<TextView>(R.id.textLike).text)
    }

    @Test
    fun aRefusedLikeIsUndone() {
        driver.login()
        openFeed()
        serverPost(2).likes.add(1) // liked elsewhere meanwhile: the server refuses a second like
        // The server's refusal must bring the like back: toast shown, liked false, count still 0.
        tap(1, R.id.layoutLike)
        assertEquals("Não foi possível enviar seu like agora", ShadowToast.getTextOfLatestToast())
        assertEquals(false, adapter.posts[1].liked)
        assertEquals("0", row(1).findViewById<TextView>(R.id.textLike).text)
    }

    @Test
    fun shareCountsAndOpensTheChooser() {
        driver.login()
        openFeed()
        tap(0, R.id.layoutShare)
        assertEquals(5, serverPost(1).shares)
        assertEquals("5", row(0).findViewById<TextView>(R.id.textShare).text)
        val chooser = driver.outside.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(driver.server.url + "/posts/1", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openingAPostAppliesTheCountersItReturns() {
        driver.login()
        openFeed()
        tap(0, R.id.titlePost)
        val post = driver.current as PostActivity
        assertEquals(1, post.post!!.id)
        post.findViewById<View>(R.id.layoutLike).performClick()
        driver.settle()
        driver.back(post)
        assertTrue(adapter.posts[0].liked)
        assertEquals(2, adapter.posts[0].totalLikes)
        assertEquals("2", row(0).findViewById<TextView>(R.id.textLike).text)
        assertEquals(PostsAdapter::class.java, list.adapter!!.javaClass)
    }

    @Test
    fun answersArrivingAfterLeavingTheFeedAreIgnored() {
        driver.login()
        // Inside synchronized(server) the server holds its answers, so the screen is destroyed
        // before they arrive; the settle that follows delivers them to a gone screen. The test
        // passes if nothing throws.
        synchronized(driver.server) {
            main = driver.launch(Intent(driver.app, MainActivity::class.java)) as MainActivity
            driver.destroy(main)
        }
        driver.settle()
        openFeed()
        synchronized(driver.server) {
            // wait = false leaves the refresh's answers pending until this screen has been
            // destroyed.
            driver.pullToRefresh(fragment.view!!.findViewById(R.id.swipe), wait = false)
            driver.destroy(main)
        }
        driver.settle()
    }

    @Test
    fun anEmptyInfluencerAnswerStillLoadsThePosts() {
        driver.login()
        // The influencer request now gets {"data":[]}; the posts must load all the same.
        driver.emptyDataFor("/v1/apps/1")
        openFeed()
        assertEquals(listOf(1, 2, 3, 4, 5), adapter.posts.map { it.id })
    }
}
