package br.com.mellafen.influencer.posts

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import org.jetbrains.anko.info

/**
 * Sets up the YouTube player once it is ready, then loads urlVideo.
 */
internal class PostActivityYoutubeInitListener(private val activity: PostActivity, private val urlVideo: String) : YouTubePlayer.OnInitializedListener {
    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
        activity.info("youtube init failed $result")
    }

    /**
     * The player is stored on the activity so the time task can read its position.
     */
    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, youtubePlayer: YouTubePlayer?, wasRestored: Boolean) {
        // do any work here to cue video, play video, etc.
        activity.playerYoutube = youtubePlayer
        activity.playerYoutube?.setFullscreen(true)
        activity.playerYoutube?.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)

        // Chromeless hides the player's own controls. Progress is shown through the activity's
        // seek bar and position label.
        activity.playerYoutube?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)

        activity.playerYoutube?.setShowFullscreenButton(false)
        activity.playerYoutube?.setPlayerStateChangeListener(
                object : YouTubePlayer.PlayerStateChangeListener {
                    override fun onLoading() {
                        // Called when the player is loading a video
                        // At this point, it's not ready to accept commands affecting playback such as play() or pause()
                    }

                    override fun onLoaded(videoId: String?) {
                        // Called when a video is done loading.
                        // Playback methods such as play(), pause() or seekToMillis(int) may be called in this state.
                    }

                    override fun onAdStarted() {
                        // Called when playback of an advertisement starts.
                    }

                    // Position tracking starts when playback begins, not when loading ends.
                    override fun onVideoStarted() {
                        // Called when playback of the video starts.
                        activity.initPlayerTime()
                    }

                    override fun onVideoEnded() {
                        // Called when the video reaches its end.
                    }

                    override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
                        // Called when an error occurs.
                    }
                })

        // A restored player already holds its video, so only a fresh, non-null player loads
        // urlVideo.
        if (!wasRestored && youtubePlayer != null) {
            youtubePlayer.loadVideo(urlVideo)
        }
    }
}
