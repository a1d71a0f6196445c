/*
 * Plays a main video with an optional ad video shown first in a second view. initPlayer builds the
 * main player once, choosing a media source by the URL's inferred content type. It then starts the
 * ad player when an ad URL is given. While the ad runs, the main player's surface stays detached
 * and a one-second timer writes the ad's remaining time to a label. When the ad ends or fails, or
 * no ad URL is passed, releasePlayerAd tears the ad down and hands playback, surface and controls
 * back to the main player; the lifecycle methods pause and resume both players at points that
 * depend on the API level.
 */
package br.com.mellafen.influencer.player

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.runOnUiThread

/**
 * The class listens to the main player's events itself but acts only on state changes; the ad
 * player gets its own anonymous listener in initPlayerAd.
 */
class ExoPlayerHelper(val context: Context, val exoPlayerView: SimpleExoPlayerView, val playerAdView: SimpleExoPlayerView) : ExoPlayer.EventListener, AnkoLogger {

    /**
     * Shown while the main player buffers and hidden in every other state; nothing happens while
     * it is unset.
     */
    var progressView: View? = null
    /**
     * Ad spinner: shown when an ad starts loading or buffers, and hidden when the ad is ready,
     * ends or fails, or when there is no ad.
     */
    var adProgressView: View? = null
    /**
     * Receives the countdown text once a second while an ad runs, and is hidden together with the
     * ad view.
     */
    var tempoRestanteAd: TextView? = null

    private var player: SimpleExoPlayer? = null
    /**
     * Non-null only between initPlayerAd and the next releasePlayerAd.
     */
    internal var playerAd: SimpleExoPlayer? = null

    /**
     * Kept so releasePlayerAd can reattach the main player to the surface that initPlayer
     * detached.
     */
    private var surfaceVideo: SurfaceView? = null
    /**
     * Drives the ad countdown; it is cancelled and replaced for each new ad and cancelled when the
     * ad is released.
     */
    private var tempoAdTimer: Timer? = null

    /**
     * The main player is built only while none exists, so later calls skip to the ad handling and
     * their videoUrl and currentVideoPosition take effect only after releasePlayer. The main
     * player is prepared but not started here; releasePlayerAd or play starts it.
     */
    fun initPlayer(videoUrl:String, currentVideoPosition:Long, adUrl:String? = null) {
        if (player == null) {
            val trackSelector = DefaultTrackSelector()

            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
            exoPlayerView.player = player!!
            surfaceVideo = exoPlayerView.videoSurfaceView as SurfaceView

            player!!.addListener(this)
            // The main output is detached so the ad view is what shows; releasePlayerAd sets
            // surfaceVideo back.
            player!!.clearVideoSurfaceView(surfaceVideo)

            val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "MellaFen"))
            // Produces Extractor instances for parsing the media data.
            val extractorsFactory = DefaultExtractorsFactory()

            info("type ${Util.inferContentType(Uri.parse(videoUrl))}")

            // This is the MediaSource representing the media to be played.
            var videoSource: MediaSource? = null


            // The content type comes from the URL, e.g. a path ending in .m3u8 gives TYPE_HLS.
            // SmoothStreaming and DASH wrap the shared data source in a chunk source, and anything
            // else falls back to the progressive extractor source.
            videoSource = when(Util.inferContentType(Uri.parse(videoUrl))) {
                C.TYPE_SS -> SsMediaSource.Factory(DefaultSsChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(Uri.parse(videoUrl))
                C.TYPE_DASH -> DashMediaSource.Factory(DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(Uri.parse(videoUrl))
                C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl))
                C.TYPE_OTHER -> ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl))
                else -> ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl))
            }

            info("initPlayer: $videoUrl")

            // Prepare the player with the source.
            val hasAd = playerAd != null
            // Controls are hidden only if an ad player already exists at this point;
            // releasePlayerAd turns them back on.
            exoPlayerView.useController = !hasAd

            player!!.prepare(videoSource)
            // Seeking after prepare makes the main video start at currentVideoPosition
            // milliseconds rather than at zero.
            player!!.seekTo(currentVideoPosition)
        }
        // The ad spinner is shown before the ad check and hidden again at once in the no-ad
        // branch.
        adProgressView?.visibility = View.VISIBLE
        // Initialize AdPlayer
        if (adUrl != null && adUrl.length > 0) {
            initPlayerAd(adUrl)
        } else {
            // A null or empty adUrl releases any ad still playing, which also starts the main
            // player and restores its surface and controls.
            adProgressView?.visibility = View.GONE
            releasePlayerAd()
        }

    }

    fun setPosition(position: Long) {
            // Does nothing before initPlayer or after releasePlayer.
            player?.seekTo(position)
    }

    /**
     * Only the main player's buffering shows progressView; READY, IDLE and ENDED all hide it.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING) {
            progressView?.visibility = View.VISIBLE
        } else {
            progressView?.visibility = View.GONE
        }
    }

    /**
     * Leaves the ad player alone; onDestroy releases it separately.
     */
    fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    /**
     * Null when no main player exists, so callers can tell a missing player apart from position 0.
     */
    fun currentPosition():Long? {
        return player?.currentPosition
    }

    fun play() {
        player?.playWhenReady = true
    }

    fun pause() {
        player?.playWhenReady = false
    }
    fun playAd() {
        playerAd?.playWhenReady = true
    }

    fun pauseAd() {
        playerAd?.playWhenReady = false
    }

    /**
     * Builds a fresh ad player on each call and starts it as soon as it is ready.
     */
    private fun initPlayerAd(adUrl:String) {
        info("initPlayerAd: ")
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // The ad player picks its track quality adaptively, based on measured bandwidth. An ad
        // still running from an earlier call is released first, and the views an earlier call
        // hid show again.
        playerAd?.release()
        playerAd = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
        playerAdView.player = playerAd
        playerAdView.visibility = View.VISIBLE
        tempoRestanteAd?.visibility = View.VISIBLE
        playerAdView.useController = false
        // Both an error and the end of the ad hide the spinner and call releasePlayerAd, which
        // gives playback back to the main player; buffering and ready only toggle the spinner.
        playerAd?.addListener(object : com.google.android.exoplayer2.Player.EventListener {
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onPositionDiscontinuity(reason: Int) {}
            override fun onRepeatModeChanged(repeatMode: Int) {}
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
            override fun onSeekProcessed() {}
            override fun onTimelineChanged(timeline: com.google.android.exoplayer2.Timeline?, manifest: Any?, reason: Int) {}
            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

            override fun onPlayerError(error: ExoPlaybackException) {
                error.printStackTrace()
                adProgressView?.visibility = View.GONE
                releasePlayerAd()
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) { // ACABOU CONTEÚDO DE ANUNCIO
                    info("onPlayerStateChanged: $playbackState")

                    adProgressView?.visibility = View.GONE

                    releasePlayerAd()
                } else if (playbackState == Player.STATE_BUFFERING) {
                    adProgressView?.visibility = View.VISIBLE
                } else  if (playbackState == Player.STATE_READY) {
                    adProgressView?.visibility = View.GONE
                }
            }

        })

        // Measures bandwidth during playback. Can be null if not required.
        val dataSourceFactory = DefaultDataSourceFactory(
                context, bandwidthMeter,
                DefaultHttpDataSourceFactory("NexaApp-" + "ContentAboard", bandwidthMeter))
        // Produces Extractor instances for parsing the media data.
        val extractorsFactory = DefaultExtractorsFactory()
        // This is the MediaSource representing the media to be played.
        val videoSource = ExtractorMediaSource(Uri.parse(adUrl),
                dataSourceFactory, extractorsFactory, null, null)

        // Prepare the player with the source.
        playerAd?.prepare(videoSource, false, false)
        // Playback begins once the source is ready, and the countdown starts at the same moment.
        playerAd?.playWhenReady = true

        initTimerAd()
    }

    /**
     * Fires at once and then every 1000 ms on the Timer's own thread; each tick posts its work to
     * the UI thread, because views may only be changed there.
     */
    private fun initTimerAd() {
        tempoAdTimer?.cancel()
        tempoAdTimer = Timer()
        tempoAdTimer?.schedule(object : TimerTask() {
            override fun run() {
                // ATUALIZA TEMPO RESTANTE
                playerAd?.let { playerAd ->
                    context.runOnUiThread {
                        // Remaining ad time in milliseconds; the label changes only while it is
                        // positive. With 125000 ms left, minutes = 2 and seconds = 125 - 120 = 5,
                        // giving 02:05.
                        val tempoParaComecarPlayer : Long = playerAd.duration - playerAd.currentPosition
                        if (tempoParaComecarPlayer > 0) {
                            val minutes = (tempoParaComecarPlayer / 60000).toInt()
                            val seconds = (tempoParaComecarPlayer / 1000).toInt() - minutes * 60
                            val timeText = String.format("%02d:%02d", minutes, seconds)
                            tempoRestanteAd?.text = "Seu vídeo começa em $timeText"
                        }
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * Runs even when no ad exists. It hides the ad view and label, stops the countdown and hands
     * control back to the main player.
     */
    fun releasePlayerAd() {
        // DISPOSE AD
        if (playerAd != null) {
            playerAd?.release()
            playerAd = null
        }
        playerAdView.visibility = View.GONE
        tempoRestanteAd?.visibility = View.GONE
        tempoAdTimer?.cancel()

        exoPlayerView.useController = true
        // Starts the main video after the ad; these calls do nothing when there is no main player.
        player?.playWhenReady = true
        player?.setVideoSurfaceView(surfaceVideo)
    }

    /**
     * On API above 23 this replaces onResume, and it restarts only the ad; the main player waits
     * for releasePlayerAd or play.
     */
    fun onStart() {
        if (Util.SDK_INT > 23) {
            playerAd?.setPlayWhenReady(true)
        }
    }

    /**
     * On API 23 and below the ad resumes here; on newer APIs it also resumes here when no main
     * player exists.
     */
    fun onResume() {
        if (Util.SDK_INT <= 23 || player == null) {
            playerAd?.setPlayWhenReady(true)
        }
    }

    /**
     * onPause covers API 23 and below and onStop covers newer versions, so both players are paused
     * in exactly one of the two callbacks.
     */
    fun onPause() {
        if (Util.SDK_INT <= 23) {
            player?.setPlayWhenReady(false)
            playerAd?.setPlayWhenReady(false)
        }
    }

    fun onStop() {
        if (Util.SDK_INT > 23) {
            player?.setPlayWhenReady(false)
            playerAd?.setPlayWhenReady(false)
        }
    }

    /**
     * The main player is released first, so the calls that releasePlayerAd makes on player find
     * null and cannot restart it.
     */
    fun onDestroy() {
        info("Exo_onDestroy: ")
        releasePlayer()
        releasePlayerAd()
    }

    /**
     * True from the first initPlayer until releasePlayer, whether or not media has loaded.
     */
    fun playerReady(): Boolean {
        return player != null
    }

    /**
     * The remaining callbacks are empty, so main-player errors get no handling here.
     */
    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onPlayerError(error: ExoPlaybackException) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onSeekProcessed() {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
}
