/*
 * Tests the app's start path with the driver inherited from AppTest. Each launch test polls until
 * the splash activity is gone, for at most ten seconds, and then checks which screen took over.
 * The routing test calls getIntentForNotification directly with hand-built extras and customers.
 * That way it checks the chosen target class and its extras without starting any activity.
 */
package br.com.mellafen.influencer

import android.content.Intent
import android.widget.TextView
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.notification.MyFirebaseMessagingService
import br.com.mellafen.influencer.posts.PostActivity
import br.com.mellafen.influencer.splash.SplashActivity
import br.com.mellafen.influencer.tutorial.TutorialActivity
import br.com.mellafen.influencer.user.Customer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.chrisjenx.calligraphy.TypefaceUtils

class StartTest : AppTest() {

    /**
     * Runs settle repeatedly while the splash is current. The 10000 ms cap ends the loop even if
     * the splash never leaves, so the caller's assertion fails instead of the test hanging.
     */
    private fun startAndWait() {
        driver.start()
        val begin = System.currentTimeMillis()
        while (driver.current is SplashActivity && System.currentTimeMillis() - begin < 10000) driver.settle()
    }

    @Test
    fun withoutCustomerTheSplashOpensTheTutorial() {
        startAndWait()
        assertTrue(driver.current is TutorialActivity)
        // MyApplication's Calligraphy default font reaches every screen
        val title = driver.views(driver.current.window.decorView, TextView::class.java).first()
        assertEquals(TypefaceUtils.load(driver.app.assets, "fonts/AvenirNextRegular.otf"), title.typeface)
    }

    @Test
    fun withCustomerTheSplashOpensThePostOfTheLaunchExtras() {
        driver.login()
        val launcher = driver.app.packageManager.getLaunchIntentForPackage(driver.app.packageName)!!
        // The extras are all strings, as notification data would be. The post id "3" must come out
        // as the int 3 on the opened PostActivity.
        driver.launch(launcher.putExtra("type", "1").putExtra("postId", "3").putExtra("onlySubscribers", "0"))
        val begin = System.currentTimeMillis()
        while (driver.current is SplashActivity && System.currentTimeMillis() - begin < 10000) driver.settle()
        val post = driver.current as PostActivity
        assertEquals(3, post.post?.id)
    }

    private val service = MyFirebaseMessagingService()
    /**
     * Only the last constructor argument varies: true, false or null is passed through as the
     * subscriber value under test.
     */
    private fun customer(subscriber: Boolean?) = Customer("t", "n", "e@x.com", null, "u", null, null, null, null, 1, subscriber)
    private fun route(customer: Customer?, vararg extras: Pair<String, String>): Intent {
        val intent = Intent()
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Returns the Intent that the service builds from the extras, the customer and the app
        // context. Nothing is started, so only its component and extras are checked.
        return service.getIntentForNotification(intent, customer, driver.app)
    }

    @Test
    fun launchExtrasRouting() {
        // With type "1" and onlySubscribers "1", a subscriber gets PostActivity with the int extra
        // 8 (parsed from "8"). A non-subscriber gets MainActivity with openVip set to true.
        val subscribersOnly = arrayOf("type" to "1", "postId" to "8", "onlySubscribers" to "1")
        route(customer(true), *subscribersOnly).let {
            assertEquals(PostActivity::class.java.name, it.component!!.className)
            assertEquals(8, it.getIntExtra("postId", -1))
        }
        route(customer(false), *subscribersOnly).let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("openVip", false))
        }
        // a missing customer counts as a non-subscriber here
        assertTrue(route(null, *subscribersOnly).getBooleanExtra("openVip", false))
        // Without onlySubscribers, type "1" goes to MainActivity even for a null customer, and no
        // openVip extra is added.
        route(null, "type" to "1", "postId" to "8").let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            assertFalse(it.hasExtra("openVip"))
        }
        // Type "2" opens the post even for a non-subscriber. Type "2" without a postId, or an
        // unknown type such as "x", falls back to MainActivity.
        route(customer(false), "type" to "2", "postId" to "5").let {
            assertEquals(PostActivity::class.java.name, it.component!!.className)
            assertEquals(5, it.getIntExtra("postId", -1))
        }
        assertEquals(MainActivity::class.java.name, route(customer(false), "type" to "2").component!!.className)
        assertEquals(MainActivity::class.java.name, route(customer(false), "type" to "x").component!!.className)
    }
}
