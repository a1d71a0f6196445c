/*
 * Forwards the action of each broadcast Intent it receives to every observer of one shared
 * Observable, so other code reacts by observing ObservableMusicNotification.instance.
 */
package br.com.mellafen.influencer.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Observable

class MusicNotificationClickBroadcastReceiver : BroadcastReceiver() {
    internal var TAG = "MusicNotification"

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: " + intent.action!!)
        ObservableMusicNotification.instance.musicNotificationAction(intent.action)
    }

    class ObservableMusicNotification : Observable() {

        fun musicNotificationAction(action: String) {
            Log.d("ObsMusicNotification", "musicNotificationAction: ")
            // Without setChanged, notifyObservers skips every observer; the lock keeps each pair
            // together across threads.
            synchronized(this) {
                setChanged()
                notifyObservers(action)
            }
        }

        companion object {
            val instance = ObservableMusicNotification()
        }
    }
}
