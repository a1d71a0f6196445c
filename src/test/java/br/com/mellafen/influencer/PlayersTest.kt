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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

class PlayersTest : AppTest() {

    @Test
    fun imageViewerShowsTheImageZoomableAndCloses() {
        val url = driver.server.url + "/files/photo2.png"
        val viewer = driver.launch(Intent(driver.app, ImageFullActivity::class.java).putExtra("image", url))
        driver.settle()
        val photo = viewer.findViewById<uk.co.senab.photoview.PhotoView>(R.id.image)
        assertNotNull(photo.drawable)
        assertTrue(photo.canZoom())
        driver.click(R.id.btnClose)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun videoFullscreenPlaysFromThePositionAndHandsItBack() {
        val url = driver.server.url + "/files/bastidores.mp4"
        val screen = driver.launch(Intent(driver.app, ExoPlayerActivity::class.java)
                .putExtra("video", url).putExtra("position", 4000L)) as ExoPlayerActivity
        driver.settle()
        val player = screen.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player
        assertEquals(url, player.sourceUri.toString())
        assertTrue(player.playWhenReady)
        assertTrue(player.currentPosition >= 4000)
        screen.onBackPressed()
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getLongExtra("position", -1) >= 4000)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun youtubeFullscreenPlaysFromThePositionWithItsControls() {
        val screen = driver.launch(Intent(driver.app, YoutubeFullscreenActivity::class.java)
                .putExtra("video", "abc123").putExtra("videoPosition", 3000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        driver.settle()
        fun seconds() = screen.findViewById<TextView>(R.id.youtubePosition).text.split(':').let { it[0].toInt() * 60 + it[1].toInt() }
        assertTrue(seconds() >= 4)
        driver.click(R.id.youtubePause)
        assertEquals(android.view.View.VISIBLE, screen.findViewById<ImageButton>(R.id.youtubePlay).visibility)
        val paused = seconds()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        driver.settle()
        assertEquals(paused, seconds())
    }

    @Test
    fun youtubeMediaFragmentPlaysInAnEmbeddingScreen() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        host.setContentView(R.layout.activity_youtube_fullscreen)
        val fragment = YoutubePlayerMediaFragment.newInstance("xyz789")
        host.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        driver.settle()
        val shown = fragment.view.findViewById<TextView>(R.id.youtubePosition).text.split(':')
        assertTrue(shown[0].toInt() * 60 + shown[1].toInt() >= 2)
    }
}
