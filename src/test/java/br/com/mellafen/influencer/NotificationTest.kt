/*
 * Feeds push messages into the messaging service under Robolectric and checks what the
 * notification manager ends up holding. Each message is a RemoteMessage built from key/value pairs
 * plus a fixed title and body. It goes through onMessageReceived, and the test reads the posted
 * notification by id and unwraps the intent behind its content PendingIntent. Whether driver.login
 * has run decides the target screen, so tests call it before or between messages. The last test
 * covers the token service: the server gets a token only once a customer is stored.
 */
package br.com.mellafen.influencer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.notification.MyFirebaseInstanceIDService
import br.com.mellafen.influencer.notification.MyFirebaseMessagingService
import br.com.mellafen.influencer.posts.PostActivity
import br.com.mellafen.influencer.user.LoginActivity
import br.com.mellafen.influencer.util.Prefs
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {

    /**
     * Read as a getter, so each use asks the app for the notification manager; its shadow holds
     * everything posted during the test.
     */
    private val manager get() = driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * A getter, so every access builds and creates a new service instance rather than reusing one.
     */
    private val service get() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Every message carries the same notification title, which opened checks, so only the data map
     * varies between cases.
     */
    private fun receive(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage(mapOf(*data), RemoteMessage.Notification("Novidade", "Veja agora")))

    /**
     * Checks the title first so only a notification built from these messages passes, then returns
     * the intent saved in its content PendingIntent.
     */
    private fun opened(id: Int): Intent {
        val notification = shadowOf(manager).getNotification(id)
        assertEquals("Novidade", shadowOf(notification).contentTitle)
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun postMessageShowsANotificationThatOpensThePost() {
        driver.login()
        receive("type" to "1", "postId" to "3", "onlySubscribers" to "0")
        // A type 1 message for a logged-in customer with onlySubscribers 0 is expected under id
        // 451, aimed at PostActivity with the string 3 turned into the int extra 3.
        val intent = opened(451)
        assertEquals(PostActivity::class.java.name, intent.component!!.className)
        assertEquals(3, intent.getIntExtra("postId", -1))
        // an answer on another post shows beside it and each opens its own post
        receive("type" to "2", "postId" to "5", "commentId" to "1", "answerId" to "2")
        // Checked again after the second message to show the answer notification under 221 did not
        // replace the post one.
        assertEquals(3, opened(451).getIntExtra("postId", -1))
        assertEquals(5, opened(221).getIntExtra("postId", -1))
    }

    @Test
    fun messageRouting() {
        // No login yet, so even a post message routes to LoginActivity.
        receive("type" to "1", "postId" to "8", "onlySubscribers" to "1")
        assertEquals(LoginActivity::class.java.name, opened(451).component!!.className)
        driver.login()
        // Logged in, but onlySubscribers is 1 and this customer is not a subscriber, so the tap
        // leads to MainActivity with openVip set instead of the post.
        receive("type" to "1", "postId" to "8", "onlySubscribers" to "1")
        opened(451).let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("openVip", false))
        }
        receive("type" to "2", "postId" to "1", "commentId" to "5", "answerId" to "9")
        assertEquals(1, opened(221).getIntExtra("postId", -1))
        // Clears everything so the final emptiness check sees only what the next two messages
        // post.
        manager.cancelAll()
        // A type 1 message without onlySubscribers and a type 3 message both post nothing.
        receive("type" to "1", "postId" to "8")
        receive("type" to "3", "postId" to "8", "onlySubscribers" to "0")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun notificationIntentBuilders() {
        val service = service
        // Arguments are customer, onlySubscribers flag and post id; a null customer goes to login.
        assertEquals(LoginActivity::class.java.name, service.getIntentNotificationPost(null, 0, 3).component!!.className)
        val customer = driver.login()
        // Flag 1 with a non-subscriber yields the MainActivity intent, whose flags are exactly
        // FLAG_ACTIVITY_SINGLE_TOP.
        service.getIntentNotificationPost(customer, 1, 8).let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, it.flags)
        }
        // Making the same customer a subscriber turns the flag 1 case into a post intent carrying
        // postId 8.
        customer.subscriber = true
        assertEquals(8, service.getIntentNotificationPost(customer, 1, 8).getIntExtra("postId", -1))
        // The answer builder takes only customer and post id; a null customer again leads to
        // login.
        assertEquals(LoginActivity::class.java.name, service.getIntentNotificationAnswer(null, 2).component!!.className)
        assertEquals(2, service.getIntentNotificationAnswer(customer, 2).getIntExtra("postId", -1))
    }

    @Test
    fun tokenRefreshSendsTheTokenOfTheStoredCustomer() {
        val service = Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get()
        // With no customer stored yet, a refresh sends nothing, so the server's record keeps a
        // null token.
        service.onTokenRefresh()
        driver.settle()
        assertNull(driver.server.customers.first { it.username == "bruna" }.firebaseToken)
        driver.login()
        service.onTokenRefresh()
        driver.settle()
        // After login the refreshed token reaches the server, and the customer stored in Prefs is
        // left as it was.
        assertEquals(FirebaseInstanceId.getInstance().token, driver.server.customers.first { it.username == "bruna" }.firebaseToken)
        assertEquals("bruna", Prefs(driver.app).customer!!.username)
    }
}
