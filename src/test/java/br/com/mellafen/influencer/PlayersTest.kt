/*
 * Launches each media screen on its own and checks what its players are set to and what the screen
 * hands back. The image and ExoPlayer screens take media URLs from intent extras pointing at the
 * test server's /files path. The fullscreen video screen returns its playback position as the
 * result when back is pressed. The ad test calls initPlayer on exoPlayerHelper directly and
 * compares timer threads before and after to see that re-initialising adds none. The YouTube tests
 * check the time labels and the play/pause buttons, including after a stop and restart, and a
 * media fragment hosted by a plain activity.
 */
package br.com.mellafen.influencer

import android.app.Activity
import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import br.com.mellafen.influencer.player.ExoPlayerActivity
import br.com.mellafen.influencer.player.YoutubeFullscreenActivity
import br.com.mellafen.influencer.player.YoutubePlayerMediaFragment
import br.com.mellafen.influencer.posts.ImageFullActivity
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayersTest : AppTest() {

    @Test
    fun imageViewerShowsTheImageZoomableAndCloses() {
        val url = driver.server.url + "/files/photo2.png"
        // The image extra is the only input the viewer gets.
        val viewer = driver.launch(Intent(driver.app, ImageFullActivity::class.java).putExtra("image", url))
        driver.settle()
        val photo = viewer.findViewById<uk.co.senab.photoview.PhotoView>(R.id.image)
        assertNotNull(photo.drawable)
        // canZoom confirms the PhotoView allows zooming once the image has loaded.
        assertTrue(photo.canZoom())
        driver.click(R.id.btnClose)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun videoFullscreenPlaysFromThePositionAndHandsItBack() {
        val url = driver.server.url + "/files/bastidores.mp4"
        // The position extra is a Long in milliseconds; 4000 must become the player's start point
        // and come back unchanged.
        val screen = driver.launch(Intent(driver.app, ExoPlayerActivity::class.java)
                .putExtra("video", url).putExtra("position", 4000L)) as ExoPlayerActivity
        driver.settle()
        val player = screen.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player
        assertEquals(url, player.sourceUri.toString())
        assertTrue(player.playWhenReady)
        assertEquals(4000L, player.currentPosition)
        // Back is what puts the current position into the result, so the result is read only after
        // it.
        screen.onBackPressed()
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(4000L, result.resultIntent.getLongExtra("position", -1))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun videoFullscreenWaitsForTheAdVideo() {
        val ad = driver.server.url + "/files/ad.mp4"
        val screen = driver.launch(Intent(driver.app, ExoPlayerActivity::class.java)
                .putExtra("video", driver.server.url + "/files/bastidores.mp4").putExtra("adVideo", ad))
        driver.settle()
        val adPlayer = screen.findViewById<SimpleExoPlayerView>(R.id.playerAdView).player
        assertEquals(ad, adPlayer.sourceUri.toString())
        assertTrue(adPlayer.playWhenReady)
        // The main video must stay paused while the ad plays.
        assertTrue(!screen.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player.playWhenReady)
        // the ad's length is not known yet, so no countdown is written
        assertEquals("", screen.findViewById<TextView>(R.id.tempoRestante).text.toString())

        // a new ad replaces the running one, its timer included, and shows again after a call without one
        val helper = (screen as ExoPlayerActivity).exoPlayerHelper
        // Snapshot compared after the 200 ms sleep; an equal value means re-initialising with the
        // same ad left no extra timer thread running.
        val timers = driver.timerThreads()
        helper.initPlayer(driver.server.url + "/files/bastidores.mp4", 0, ad)
        Thread.sleep(200)
        assertEquals(timers, driver.timerThreads())
        helper.initPlayer(driver.server.url + "/files/bastidores.mp4", 0)
        helper.initPlayer(driver.server.url + "/files/bastidores.mp4", 0, ad)
        // No settle runs before these checks, so initPlayer itself must make the ad view and
        // countdown label visible.
        assertEquals(android.view.View.VISIBLE, screen.findViewById<SimpleExoPlayerView>(R.id.playerAdView).visibility)
        assertEquals(android.view.View.VISIBLE, screen.findViewById<TextView>(R.id.tempoRestante).visibility)
    }

    @Test
    fun youtubeFullscreenPlaysFromThePositionWithItsControls() {
        // videoPosition is an Int here, unlike the Long position of the ExoPlayer screen; 3000 ms
        // shows as 00:03.
        val screen = driver.launch(Intent(driver.app, YoutubeFullscreenActivity::class.java)
                .putExtra("video", "abc123").putExtra("videoPosition", 3000))
        driver.settle()
        assertEquals("00:03", screen.findViewById<TextView>(R.id.youtubePosition).text.toString())
        // Pausing swaps the buttons: play becomes visible and pause is gone.
        driver.click(R.id.youtubePause)
        assertEquals(android.view.View.VISIBLE, screen.findViewById<ImageButton>(R.id.youtubePlay).visibility)
        assertEquals(android.view.View.GONE, screen.findViewById<ImageButton>(R.id.youtubePause).visibility)
        // back from another app, the controls still drive the player
        driver.stopAndRestart()
        driver.click(R.id.youtubePlay)
        // Initialising the fragment again with a listener is how the test gets a player object to
        // ask whether it is playing.
        var player: YouTubePlayer? = null
        (screen.fragmentManager.findFragmentById(R.id.youtubeFragment) as YouTubePlayerFragment)
                .initialize("", object : YouTubePlayer.OnInitializedListener {
                    override fun onInitializationSuccess(p: YouTubePlayer.Provider, y: YouTubePlayer, restored: Boolean) { player = y }
                    override fun onInitializationFailure(p: YouTubePlayer.Provider, r: YouTubeInitializationResult) {}
                })
        assertTrue(player!!.isPlaying)
    }

    @Test
    fun youtubeMediaFragmentPlaysInAnEmbeddingScreen() {
        // A plain Activity with the app theme and the fullscreen layout hosts the fragment, so
        // none of YoutubeFullscreenActivity's own code runs.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        host.setContentView(R.layout.activity_youtube_fullscreen)
        val fragment = YoutubePlayerMediaFragment.newInstance("xyz789")
        // commitNow attaches the fragment synchronously, so its view exists before the settle.
        host.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        driver.settle()
        // the player started the video, so its time task writes the labels
        assertEquals("00:00", fragment.view.findViewById<TextView>(R.id.youtubeDuration).text.toString())
        assertEquals("00:00", fragment.view.findViewById<TextView>(R.id.youtubePosition).text.toString())
        // without its view the fragment's time task stops
        host.fragmentManager.beginTransaction().detach(fragment).commitNow()
        // The sleep lets the time task get another chance to run after detach; the following
        // settle must complete without an error from the missing view.
        Thread.sleep(300)
        driver.settle()
    }
}
