/*
 * Timer task that mirrors the YouTube player's current position onto a seek bar and a time label.
 * run executes on the timer's thread, so view updates are posted to the UI thread. Without a
 * player, both show zero.
 */
package br.com.mellafen.influencer.posts

import android.support.v7.widget.AppCompatSeekBar
import android.util.Log
import android.widget.TextView
import br.com.mellafen.influencer.R
import java.util.TimerTask

internal class PostActivityPlayerTimeTask(private val activity: PostActivity) : TimerTask() {
    override fun run() {
        if(Log.isLoggable(activity.loggerTag, Log.INFO)) {
            Log.i(activity.loggerTag, "duratio ${activity.playerYoutube?.durationMillis}")
        }

        activity.runOnUiThread {
            activity.findViewById<AppCompatSeekBar>(R.id.youtubeProgress).progress = activity.playerYoutube?.currentTimeMillis ?: 0

            activity.findViewById<TextView>(R.id.youtubePosition).text = activity.formatTime(activity.playerYoutube?.currentTimeMillis ?: 0)
        }
    }
}
