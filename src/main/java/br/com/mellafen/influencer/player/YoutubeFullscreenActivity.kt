/*
 * Plays one YouTube video in a fullscreen, chromeless player with its own play and pause buttons,
 * seek bar and time labels. onCreate needs a "video" extra, wires the buttons and starts the
 * player fragment. onInitializationSuccess then configures the player and loads the video at the
 * optional "videoPosition" offset. Once the video starts, a timer pushes the playback position
 * onto the seek bar and position label every 100 ms. The click handlers, timer ticks and onDestroy
 * share the player reference and the timer, and helper methods set system UI flags for immersive
 * landscape display.
 */
package br.com.mellafen.influencer.player

import android.annotation.TargetApi
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import br.com.mellafen.influencer.R
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class YoutubeFullscreenActivity : YoutubeFailureRecoveryActivity(), AnkoLogger {
    /**
     * Null until initialization succeeds and again after onDestroy, so every use goes through a
     * safe call.
     */
    private var player:YouTubePlayer? = null
    var link = ""
    /**
     * Start offset in milliseconds for loadVideo; it stays 0 when the intent has no
     * "videoPosition" extra.
     */
    var currentVideoPosition = 0
    /**
     * Runs the progress ticks on its own thread; onDestroy cancels it.
     */
    val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window is set fullscreen before the content view, so the layout is drawn without a
        // status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_youtube_fullscreen)

        if (!intent.hasExtra("video"))
            // finish does not return, so the else branch keeps the rest of the setup from running
            // when there is no video id.
            finish()
        else {
            // The buttons are wired before the player exists; a click that comes before
            // initialization does nothing, because player is still null.
            initControlsView()

            link = intent.getStringExtra("video")
            if (intent.hasExtra("videoPosition"))
                currentVideoPosition = intent.getIntExtra("videoPosition", 0)

            val youtube = fragmentManager.findFragmentById(R.id.youtubeFragment) as YouTubePlayerFragment
            // Passing this as the listener is what routes the initialized player to
            // onInitializationSuccess.
            youtube.initialize(getString(R.string.youtube_api_key), this)
        }
    }


    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youtubePlayer: YouTubePlayer, wasRestored: Boolean) {
        player = youtubePlayer

        player?.setFullscreen(true)
        player?.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)
        player?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
        player?.setShowFullscreenButton(false)

        player?.setPlayerStateChangeListener(object : YouTubePlayer.PlayerStateChangeListener {
            override fun onVideoStarted() {
                initPlayerTime()
            }

            override fun onAdStarted() {
            }

            override fun onLoading() {
            }

            override fun onLoaded(videoId: String?) {
            }

            override fun onVideoEnded() {
            }

            override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
            }
        })

        // A restored player keeps its own video and position, so loading again would jump back to
        // currentVideoPosition.
        if(!wasRestored)
            youtubePlayer.loadVideo(link, currentVideoPosition)
    }

    /**
     * For example, 3725000 ms gives 3725 s, 62 min and 1 h, formatted as "1:02:05"; 65000 ms has
     * no hours and gives "01:05".
     */
    internal fun formatTime(millis:Int):String{
        val seconds = millis/1000
        val minutes = seconds/60
        val hours = minutes/60

        return (if(hours == 0) "" else "${hours}:") +
                String.format("%02d:%02d", minutes%60, seconds%60)
    }

    private fun initPlayerTime() {
        info{"duratio ${player?.durationMillis}"}
        // The seek bar works in milliseconds, so each tick can assign currentTimeMillis to it
        // directly.
        findViewById<AppCompatSeekBar>(R.id.youtubeProgress).max = player?.durationMillis ?: 0
        findViewById<TextView>(R.id.youtubeDuration).text = formatTime(player?.durationMillis ?: 0)

        // The first tick runs with no delay, then one every 100 ms; run executes on the timer
        // thread, so views are only touched inside runOnUiThread.
        timer.schedule(object: TimerTask(){
            override fun run() {
                info {"duratio ${player?.durationMillis}"}
                runOnUiThread{
                    // The player is read again at each tick and may be null after onDestroy, in
                    // which case both views show 0.
                    findViewById<AppCompatSeekBar>(R.id.youtubeProgress).progress = player?.currentTimeMillis ?: 0
                    findViewById<TextView>(R.id.youtubePosition).text = formatTime(player?.currentTimeMillis ?: 0)
                }
            }

        }, 0, 100)
    }

    /**
     * Returns the same fragment that onCreate initializes.
     */
    override fun getYouTubePlayerProvider(): YouTubePlayer.Provider? = fragmentManager.findFragmentById(R.id.youtubeFragment) as YouTubePlayerFragment

    private fun initControlsView(){
        // Play and pause swap visibility, so only the button for the next action is shown.
        findViewById<ImageButton>(R.id.youtubePlay).setOnClickListener { _ ->
            player?.play()
            findViewById<ImageButton>(R.id.youtubePlay).visibility = View.GONE
            findViewById<ImageButton>(R.id.youtubePause).visibility = View.VISIBLE
        }

        findViewById<ImageButton>(R.id.youtubePause).setOnClickListener { _ ->
            player?.pause()
            findViewById<ImageButton>(R.id.youtubePause).visibility = View.GONE
            findViewById<ImageButton>(R.id.youtubePlay).visibility = View.VISIBLE
        }

        // The layout's fullscreen button stays hidden, since the player is set fullscreen on
        // initialization.
        findViewById<ImageButton>(R.id.youtubeFullscreen).visibility = View.GONE
    }

    private fun initUiFlags() {
        val decorView = window.decorView
        if (decorView != null) {
            // Hide the status bar.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)

            decorView.setOnSystemUiVisibilityChangeListener(fullscreenListener)

            // The landscape lock is applied together with the immersive flags.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun goFullscreen() = setUiFlags(true)

    private fun exitFullscreen() = setUiFlags(false)

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun setUiFlags(fullscreen:Boolean) {
        val decorView = window.decorView
        if (decorView != null) {
            // SYSTEM_UI_FLAG_VISIBLE clears every flag, but both branches still request landscape.
            decorView.systemUiVisibility = if (fullscreen) getFullscreenUiFlags() else View.SYSTEM_UI_FLAG_VISIBLE
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * The same flags as initUiFlags, plus SYSTEM_UI_FLAG_LOW_PROFILE.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun getFullscreenUiFlags():Int =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE)

    override fun onDestroy() {
        super.onDestroy()
        // With the player null, the safe calls in the click handlers and timer ticks do nothing
        // once the screen is gone; a stopped screen that comes back keeps both.
        player = null
        // After cancel, the Timer drops its scheduled tasks and accepts no new ones.
        timer.cancel()
    }

    /**
     * The toolbar follows the controls: it is shown with them, and when they go GONE it is hidden
     * and fullscreen is applied again. INVISIBLE changes nothing.
     */
    private val visibilityListener = PlaybackControlView.VisibilityListener { visibility ->
        if (visibility == View.VISIBLE)
            findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        else if (visibility == View.GONE) {
            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            goFullscreen()
        }
    }

    // Only reads the fullscreen bit; takes no action on it.
    private val fullscreenListener = View.OnSystemUiVisibilityChangeListener {visibility ->
        visibility and View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
