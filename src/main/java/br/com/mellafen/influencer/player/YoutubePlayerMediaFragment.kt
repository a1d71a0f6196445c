/*
 * Shows one YouTube video in a fragment that has no playback controls, and keeps a seek bar and
 * time labels in step with playback. Once the view exists, the embedded player fragment is
 * initialized with the API key. On success the player is set up and loads the video id taken from
 * the arguments. When the video starts, a timer polls the player and copies its position to the
 * views. onDestroyView cancels that timer. If initialization fails with an error the user can fix,
 * the result of the error dialog triggers another initialization.
 */
package br.com.mellafen.influencer.player

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatSeekBar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import br.com.mellafen.influencer.R

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class YoutubePlayerMediaFragment : Fragment(),
        YouTubePlayer.OnInitializedListener, AnkoLogger {

    private var player: YouTubePlayer? = null
    /**
     * Request code passed to the error dialog and checked again in onActivityResult, so only that
     * dialog's result retries initialization.
     */
    private val RECOVERY_DIALOG_REQUEST = 1

    private var videoId: String? = null
    private var timer: Timer? = null
    private val ARG_VIDEO_ID = "video"

    override fun onInitializationFailure(provider: YouTubePlayer.Provider?,
                                         errorReason: YouTubeInitializationResult?) {
        // A null reason skips the dialog and falls through to the toast, where it is formatted as
        // the text "null".
        if (errorReason != null && errorReason.isUserRecoverableError) {

            errorReason.getErrorDialog(activity, RECOVERY_DIALOG_REQUEST).show()
        } else {

            val error = getString(R.string.youtube_error_msg)
                    .format(errorReason.toString())

            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments videoId stays null, and that null is what loadVideo later receives.
        arguments?.let {
            videoId = it.getString(ARG_VIDEO_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_youtube_player,
                container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider()?.initialize(
                    getString(R.string.youtube_api_key), this);
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getYouTubePlayerProvider()?.initialize(getString(R.string.youtube_api_key), this)
    }

    /**
     * Looks up the player fragment by id in the same fragment manager that holds this fragment, so
     * the layout must contain a fragment with that id.
     */
    fun getYouTubePlayerProvider(): YouTubePlayer.Provider? {
        return fragmentManager.findFragmentById(R.id.youtubeFragment) as YouTubePlayerFragment
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider,
                                         youtubePlayer: YouTubePlayer,
                                         wasRestored: Boolean) {

        // Kept in a field so the timer task can read the duration and the current time later.
        player = youtubePlayer

        player?.setFullscreen(true)

        player?.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)

        // jeito hacker para o cara n conseguir tocar nem pausar o video.
        player?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
        player?.setShowFullscreenButton(false)

        player?.setPlayerStateChangeListener(object : YouTubePlayer.PlayerStateChangeListener {
            override fun onLoading() {

            }

            override fun onLoaded(videoLoaded: String?) {

            }

            override fun onAdStarted() {

            }

            override fun onVideoStarted() {
                initPlayerTime()
            }

            override fun onVideoEnded() {

            }

            override fun onError(error: YouTubePlayer.ErrorReason?) {

            }


        })

        // A restored player resumes its earlier state, so loading the video again would restart it
        // from the beginning.
        if (!wasRestored) {
            youtubePlayer.loadVideo(videoId)
        }



    }

    /**
     * Hours appear only when nonzero and are not padded, for example 3725000 ms gives s=3725,
     * m=62, h=1, which becomes "1:02:05", while 65000 ms gives "01:05".
     */
    fun formatTime(millis: Int): String {
        val s = millis / 1000
        val m = s / 60
        val h = m / 60

        var res: String = if (h == 0) "" else "$h:"
        res = "${res}${"%02d:%02d".format(m % 60, s % 60)}"
        return res
    }

    private fun initPlayerTime() {


        info("duratio ${player?.durationMillis}")

        // The seek bar's max is the duration in milliseconds, so the progress can be set straight
        // from currentTimeMillis with no scaling, and it falls back to 0 when there is no player.
        view.findViewById<AppCompatSeekBar>(R.id.youtubeProgress).max = player?.durationMillis ?: 0

        var text = view.findViewById<TextView>(R.id.youtubeDuration)

        text.text = formatTime(player?.durationMillis ?: 0)

        // Polls every 100 ms from the first run; views are touched only on the UI thread, and
        // updates are skipped once the fragment has no activity or view. A new start replaces the
        // earlier timer, and onDestroyView stops it.
        timer?.cancel()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {

                info("duratio ${player?.durationMillis}")

                activity?.runOnUiThread {
                    val view = view ?: return@runOnUiThread
                    view.findViewById<AppCompatSeekBar>(R.id.youtubeProgress).progress =
                            player?.currentTimeMillis ?: 0

                    var text = view.findViewById<TextView>(R.id.youtubePosition)

                    text.text = formatTime(player?.currentTimeMillis ?: 0)
                }

            }

        }, 0, 100)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
    }

    companion object {

        /**
         * Stores the id under the same key that onCreate reads, so instances should be made here
         * and not through the bare constructor.
         */
        fun newInstance(videoId: String) = YoutubePlayerMediaFragment().apply {

            val args = Bundle()

            args.putString(ARG_VIDEO_ID, videoId)

            arguments = args

        }
    }


}
