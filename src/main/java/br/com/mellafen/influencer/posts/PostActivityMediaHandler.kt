/*
 * Opens a post's media: images go to a full-screen image screen. Videos show either the native
 * video layout or the YouTube frame, wire the fullscreen button, and start playback inside the
 * interstitial-ad callback.
 */
package br.com.mellafen.influencer.posts

import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.player.ExoPlayerActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

internal class PostActivityMediaHandler(private val activity: PostActivity) : (Post.Media) -> Unit {
    override fun invoke(media: Post.Media) {
        // type 1: image, type 4: YouTube video
        if (media.type == 1) {
            activity.startActivity<ImageFullActivity>("image" to media.url)
        } else {

            // Any type other than 1 and 4 is treated as a native video played through
            // exoPlayerHelper.
            if (media.type != 4) {
                activity.findViewById<ConstraintLayout>(R.id.layoutVideo).visibility = View.VISIBLE
            } else {
                activity.findViewById<FrameLayout>(R.id.frameYoutube).visibility = View.VISIBLE
            }

            activity.findViewById<ImageView>(R.id.btnFullscreen).setOnClickListener {
                // Sends the current playback position with the video URL; the result returns under
                // REQUEST_CODE_VIDEO_FULLSCREEN.
                activity.startActivityForResult<ExoPlayerActivity>(activity.REQUEST_CODE_VIDEO_FULLSCREEN, "video" to media.video, "position" to activity.exoPlayerHelper.currentPosition())
            }

            activity.showInterstitialAd {
                if (media.type != 4) {
                    // Native playback starts from position 0; a null video URL becomes an empty
                    // string, as does a null YouTube id below.
                    activity.exoPlayerHelper.initPlayer(media.video ?: "", 0L)
                } else {
                    val youtube = media.videoId ?: ""
                    activity.initYoutube(youtube)
                }
            }
        }
    }
}
