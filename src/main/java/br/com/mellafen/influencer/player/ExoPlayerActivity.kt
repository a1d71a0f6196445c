/*
 * Plays a video, with an optional ad video, on a landscape, immersive full screen, and leaves
 * playback itself to ExoPlayerHelper. onCreate gives the helper both player views and their
 * progress views, hides the system bars, sets up the toolbar, reads the URLs and start position
 * from the launching intent, and only then calls initPlayer. Each lifecycle callback afterwards is
 * forwarded to the helper. The toolbar follows the player controls, and hiding the controls hides
 * the system bars again. Pressing back returns the current playback position to the caller.
 */
package br.com.mellafen.influencer.player

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.util.Util

class ExoPlayerActivity : BaseActivity() {

    lateinit var exoPlayerHelper: ExoPlayerHelper
    private var videoUrl = ""
    private var initialPosition: Long = 0
    internal var adVideoUrl: String? = null

    /**
     * Keeps the toolbar in step with the main player's controls. When the controls hide, full
     * screen is re-applied as well. Visibility values other than VISIBLE and GONE are ignored.
     */
    private val visibilityListener = object : PlaybackControlView.VisibilityListener {
        override fun onVisibilityChange(visibility: Int) {
            when (visibility) {
                View.VISIBLE -> {
                    val toolbar: Toolbar = findViewById(R.id.toolbar)
                    toolbar.visibility = View.VISIBLE
                }

                View.GONE -> {
                    val toolbar: Toolbar = findViewById(R.id.toolbar)
                    toolbar.visibility = View.GONE
                    goFullscreen()
                }
            }
        }
    }

    // Shows the player controls again once the status bar comes back
    private val fullscreenListener = object : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            // This is a bitwise test, true only when the FULLSCREEN bit is cleared, whatever other
            // flags are set.
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                val simpleExoPlayerView: SimpleExoPlayerView = findViewById(R.id.exoPlayerView)
                simpleExoPlayerView.showController()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exoplayer_activity)

        val exoPlayerView: SimpleExoPlayerView =findViewById(R.id.exoPlayerView)
        val exoPlayerAdView = findViewById<SimpleExoPlayerView>(R.id.playerAdView)
        // The helper receives its progress and remaining-time views here, before initPlayer is
        // called at the end of onCreate.
        exoPlayerHelper = ExoPlayerHelper(this, exoPlayerView, exoPlayerAdView)
        exoPlayerHelper.progressView = findViewById(R.id.progress)
        exoPlayerHelper.adProgressView = findViewById(R.id.progressAd)
        exoPlayerHelper.tempoRestanteAd = findViewById(R.id.tempoRestante)

        exoPlayerView.setControllerVisibilityListener(visibilityListener)

        initUiFlags()

        goFullscreen()

        initToolbar()

        getVideoUrl()

        exoPlayerHelper.initPlayer(videoUrl, initialPosition, adVideoUrl)
    }

    /**
     * Reads the "video", "adVideo" and "position" extras. "adVideo" may be null, and "position"
     * defaults to 0. If "video" is missing, finish() is called and the fields keep their defaults
     * of "", 0 and null.
     */
    private fun getVideoUrl() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "video ${intent.getStringExtra("video")}")
        }
        if (intent.hasExtra("video")) {
            videoUrl = intent.getStringExtra("video")
            adVideoUrl = intent.getStringExtra("adVideo")
            initialPosition = intent.getLongExtra("position", 0)
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "initial position $initialPosition")
            }
        } else {
            finish()
        }
    }

    private fun initToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        supportActionBar?.title = ""
    }

    /**
     * Sets the immersive flags, registers the status-bar listener and locks the orientation to
     * landscape. goFullscreen, called right after, replaces these flags with a set that also
     * includes LOW_PROFILE.
     */
    private fun initUiFlags() {
        window.decorView?.run {
            systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
            setOnSystemUiVisibilityChangeListener(fullscreenListener)
            requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun goFullscreen() {
        setUiFlags(true)
    }

    private fun exitFullscreen() {
        setUiFlags(false)
    }

    /**
     * With false, every flag is replaced by SYSTEM_UI_FLAG_VISIBLE. The orientation is set to
     * landscape in both cases.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun setUiFlags(fullscreen: Boolean) {
        window.run {
            decorView?.run {
                systemUiVisibility = if (fullscreen) getFullscreenUiFlags() else View.SYSTEM_UI_FLAG_VISIBLE
                requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun getFullscreenUiFlags(): Int {
        // This is the same set as in initUiFlags, plus SYSTEM_UI_FLAG_LOW_PROFILE.
        return View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    override fun onStart() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "onStart")
        }
        super.onStart()
        exoPlayerHelper.onStart()
    }

    override fun onResume() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "onResume")
        }
        super.onResume()
        exoPlayerHelper.onResume()
        // Example: on API 23, full screen is re-applied on every resume. On API 26, it is
        // re-applied only while playerReady() returns false.
        if (Util.SDK_INT <= 23 || !exoPlayerHelper.playerReady()) {
            goFullscreen()
        }
    }

    override fun onPause() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "onPause")
        }
        super.onPause()
        exoPlayerHelper.onPause()
        // Only devices on API 23 or lower re-apply full screen when paused.
        if (Util.SDK_INT <= 23) {
            goFullscreen()
        }
    }

    override fun onStop() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "onStop")
        }
        super.onStop()
        exoPlayerHelper.onStop()
    }

    override fun onDestroy() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "onDestroy: ")
        }
        // The system bars are restored before the helper is destroyed and before super.onDestroy
        // runs.
        exitFullscreen()
        exoPlayerHelper.onDestroy()
        super.onDestroy()
    }

    /**
     * Replaces the default back behaviour, and the toolbar's up arrow also leads here. The caller
     * therefore always receives RESULT_OK with the helper's current position under "position",
     * whether back or up was used.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("position", exoPlayerHelper.currentPosition())
        setResult(RESULT_OK, intent)
        finish()
    }

}
