/*
 * Turns incoming Firebase data messages into system notifications and builds the intents those
 * notifications or launch extras should open. onMessageReceived reads a numeric "type" from the
 * data payload and routes type 1 to the post notification and type 2 to the answer notification;
 * other or missing types are ignored. Both paths read the stored customer from Prefs to choose the
 * target: the login screen when none is stored, otherwise the post itself, or the main screen with
 * the VIP page requested for a subscribers-only post and a non-subscriber. Each path makes sure
 * the channel exists before posting and uses a fixed id per kind.
 */
package br.com.mellafen.influencer.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.posts.PostActivity
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.user.LoginActivity
import br.com.mellafen.influencer.util.Prefs

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor

class MyFirebaseMessagingService : FirebaseMessagingService(), AnkoLogger {
    /**
     * Channel id shared by both notification kinds and by createNotificationChannel, so they must
     * stay identical.
     */
    private val CHANNEL_ID_NOTIFICATIONS = "br.com.mellafen.youx.notificationschannel"
    /**
     * Serves as both the notification id and the PendingIntent request code, so each new post
     * notification replaces the previous one.
     */
    private val NOTIFICATION_POST_ID = 451
    /**
     * Same role for answer notifications; it differs from the post id so the two kinds do not
     * replace each other.
     */
    private val NOTIFICATION_COMMENT_ID = 221

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        info("onMessageReceived")

        // Data values arrive as strings; a missing or non-numeric type becomes null, matches
        // neither branch, and the message is dropped.
        val type = remoteMessage?.data?.get("type")?.toIntOrNull()
        if (type == 1) {
            val postId: Int? = remoteMessage?.data?.get("postId")?.toIntOrNull()
            val onlySubscribers: Int? = remoteMessage?.data?.get("onlySubscribers")?.toIntOrNull()
            showNotificationPost(postId, onlySubscribers, remoteMessage?.notification)
        }
        else if (type == 2) {
            val postId: Int? = remoteMessage?.data?.get("postId")?.toIntOrNull()
            val commentId: Int? = remoteMessage?.data?.get("commentId")?.toIntOrNull()
            val answerId: Int? = remoteMessage?.data?.get("answerId")?.toIntOrNull()
            // commentId and answerId are parsed, but only postId and the notification block decide
            // whether anything is shown.
            showNotificationAnswer(postId, commentId, answerId, remoteMessage?.notification)
        }
    }

    /**
     * Posts nothing unless postId, onlySubscribers and the notification block are all present.
     * Example: onlySubscribers 1 with a stored non-subscriber opens MainActivity with openVip
     * true, while onlySubscribers 0 opens PostActivity for that postId.
     */
    private fun showNotificationPost(
        postId: Int?,
        onlySubscribers: Int?,
        notification: RemoteMessage.Notification?
    ) {
        val customer = Prefs(this).getCustomer()

        info ("showNotification postid=$postId / notification null=${notification==null}")

        if (postId != null && onlySubscribers != null && notification != null) {
            // Called before every post; registering a channel with an existing id does not create
            // a duplicate.
            createNotificationChannel()
            val intent = if (customer == null) {
                intentFor<LoginActivity>().apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            }
            else {
                // The flag is compared with true, so a null subscriber value counts as not
                // subscribed.
                if (onlySubscribers == 0 || customer.subscriber==true) { // post is for all!
                    intentFor<PostActivity>("postId" to postId).apply {
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                }
                else { //if post is only for subscribers but customer is not subscriber
                    intentFor<MainActivity>("openVip" to true).apply {
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                }
            }

            // With the fixed request code, FLAG_UPDATE_CURRENT refreshes the extras of the pending
            // intent already registered under it, not a second one.
            val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_POST_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID_NOTIFICATIONS)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher))
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setDefaults(Notification.DEFAULT_SOUND.or(Notification.DEFAULT_VIBRATE))
                .setAutoCancel(true)
            notificationBuilder.setContentIntent(pendingIntent)

            // A null NotificationManager skips posting without any error.
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            manager?.notify(NOTIFICATION_POST_ID, notificationBuilder.build())
        }

    }

    /**
     * Maps the string extras of a launch intent to the screen to open, with the same type codes
     * and audience rule as the notifications but no login redirect, so a null customer counts as a
     * non-subscriber. Example: type "1", onlySubscribers "1", postId "7" and customer null give
     * MainActivity with openVip true.
     */
    fun getIntentForNotification(intentExtras: Intent, customer: Customer?, context: Context): Intent {
        var intent: Intent? = null

        // A missing or non-numeric type leaves intent null, and the MainActivity fallback below
        // applies.
        val type: Int? = intentExtras.getStringExtra("type")?.toIntOrNull()
        info(" getIntentForNotification type ${type}")

        if (type == 1){
            val onlySubscribers: Int? = intentExtras.getStringExtra("onlySubscribers")?.toIntOrNull()
            val postId: Int? = intentExtras.getStringExtra("postId")?.toIntOrNull()
            info("getIntentForNotification - post $onlySubscribers $postId")
            // If either value is missing, the code falls back to the plain main screen instead of
            // picking an audience.
            intent = if (postId == null || onlySubscribers == null) {
                context.intentFor<MainActivity>()
            }
            else {
                if (onlySubscribers == 0 || customer?.subscriber==true) { // post is for all!
                    context.intentFor<PostActivity>("postId" to postId)
                }
                else { // post is for subscribers only and user is not subscriber
                    context.intentFor<MainActivity>("openVip" to true)
                }
            }

        } else
            if (type == 2){
                val postId: Int? = intentExtras.getStringExtra("postId")?.toIntOrNull()
                info ("getIntentForNotification - answer $postId")
                // Only this branch sets FLAG_ACTIVITY_SINGLE_TOP; the type 1 intents carry no
                // flags.
                intent = if (postId == null) context.intentFor<MainActivity>() else
                    context.intentFor<PostActivity>("postId" to postId).apply {
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
            }

        return intent ?: context.intentFor<MainActivity>() //tenta abrir MainActivity quando o tipo não é conhecido
    }

    /**
     * Builds the intent that opens a post notification
     */
    fun getIntentNotificationPost(
        customer: Customer?,
        onlySubscriber: Int?,
        postId: Int
    ): Intent {
        // Same choice as showNotificationPost, except that a null onlySubscriber fails the
        // equality with 0 and so leads to the VIP page unless the customer subscribes.
        val intent = if (customer == null) {
            intentFor<LoginActivity>().apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        else {
            if (onlySubscriber == 0 || customer.subscriber==true) { // post is for all!
                intentFor<PostActivity>("postId" to postId).apply {
                    // Assigning flags overwrites rather than adds, but a freshly built intent has
                    // none, so the effect matches addFlags.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            }
            else { //if post is only for subscribers but customer is not subscriber
                intentFor<MainActivity>("openVip" to true).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            }
        }

        return intent
    }


    /**
     * Only postId and the notification block are required, and any stored customer goes straight
     * to the post with no subscription check.
     */
    private fun showNotificationAnswer(
        postId: Int?,
        commentId: Int?,
        answerId: Int?,
        notification: RemoteMessage.Notification?
    ) {
        val customer = Prefs(this).getCustomer()

        info ("showNotification postid=$postId / notification null=${notification==null}")

        if (postId != null && notification != null) {
            createNotificationChannel()
            val intent = if (customer == null) {
                intentFor<LoginActivity>().apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            } else {
                intentFor<PostActivity>("postId" to postId).apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            }


            // The request code and the notification id are both NOTIFICATION_COMMENT_ID, so each
            // answer notification replaces the last one.
            val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_COMMENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID_NOTIFICATIONS)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher))
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setDefaults(Notification.DEFAULT_SOUND.or(Notification.DEFAULT_VIBRATE))
                .setAutoCancel(true)
            notificationBuilder.setContentIntent(pendingIntent)

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            manager?.notify(NOTIFICATION_COMMENT_ID, notificationBuilder.build())
        }

    }

    /**
     * Builds the intent that opens an answer notification
     */
    fun getIntentNotificationAnswer(customer: Customer?, postId: Int?): Intent {
        // Mirrors the intent choice in showNotificationAnswer; postId is passed as the extra even
        // when null.
        return if (customer == null) {
            intentFor<LoginActivity>().apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        } else {
            intentFor<PostActivity>("postId" to postId).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }

    }

    /**
     * On API 26 and later a notification posted to an unregistered channel is not shown, so this
     * must run before notify.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            val name = "Geral"
            val description = "Receba notificações do app"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID_NOTIFICATIONS, name, importance)
            channel.description = description
            val notificationManager = getSystemService(NotificationManager::class.java)
            // A null manager skips registration without any error.
            notificationManager?.createNotificationChannel(channel)
        }
    }

}
