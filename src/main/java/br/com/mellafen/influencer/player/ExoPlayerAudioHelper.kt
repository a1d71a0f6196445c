/*
 * Plays a single audio source, from a URL or a local file, through a SimpleExoPlayer shown in the
 * given SimpleExoPlayerView. It also mirrors play and pause state in a notification whose action
 * buttons broadcast ACTION_PLAY or ACTION_PAUSE. initPlayer builds a media source and creates and
 * prepares the player only while none exists. setFileAudio swaps the source, and
 * onPlayerStateChanged seeks back to the saved position once buffering ends. update() reacts when
 * the shared observable passes one of those action strings. onDestroy undoes the player, the
 * notification, the receiver and the observer registration.
 */
package br.com.mellafen.influencer.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.view.View
import android.widget.ImageButton

import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.posts.PostActivity
import br.com.mellafen.influencer.rest.RestFactory

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.io.File
import java.util.Observable
import java.util.Observer

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class ExoPlayerAudioHelper(val context: Context, val exoPlayerView: SimpleExoPlayerView) : ExoPlayer.EventListener, AnkoLogger, Observer {

    /**
     * Null until the first initPlayer call and again after releasePlayer, so every use goes
     * through ?. and does nothing in those states.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Made visible while the player is buffering and hidden in every other state.
     */
    var progressView: View? = null

    /**
     * Position in milliseconds to seek to when the player next leaves buffering, where 0 means no
     * pending seek. It is consumed once and reset.
     */
    var positionInit: Long = 0

    /**
     * Assigned in initPlayerVideoSource, so reading it, as enableDownload does, before the first
     * initPlayer throws UninitializedPropertyAccessException.
     */
    lateinit var btnSpeed: ImageButton

    lateinit var btnDownload: ImageButton

    /**
     * Read each time the notification is built, so a change shows on the next play or pause.
     */
    var titlePost: String = ""

    var onDownloadClickListener: () -> Unit = {}

    /**
     * Fired instead of starting playback on the first play() call.
     */
    var onFirstPlayClickListener: () -> Unit = {}

    /**
     * Set by the first play(), after which play() actually starts playback.
     */
    private var firstTimePlayed = false

    val api = RestFactory.createApi()

    /**
     * Fixed id, so each notify replaces the same notification and cancel removes it.
     */
    private val COD_NOTIFICACAO_MUSICA = 44767

    private val CHANNEL_ID_NOTIFICATIONS_AUDIO = "br.com.mellafen.youx.notificationschannelaudio"

    private val ACTION_PLAY = "br.com.mellafen.youx.ACTION_PLAY"

    private val ACTION_PAUSE = "br.com.mellafen.youx.ACTION_PAUSE"

    private var notificationManager: NotificationManager? = null
    /**
     * Kept so the next initNotifications or onDestroy can unregister it.
     */
    private var notificationReceiver: MusicNotificationClickBroadcastReceiver? = null

    fun initPlayer(audioUrl: String) {
        info { "initPlayerAudio: $audioUrl" }
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "MellaFen"))
        val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(audioUrl))
        initPlayerVideoSource(videoSource)
    }

    fun initPlayer(audioFile: File?) {
        info { "initPlayerFile:" }
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "MellaFen"))
        val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(audioFile))
        initPlayerVideoSource(videoSource)
    }

    /**
     * Does not create a player: with no player the new source is dropped and positionInit becomes
     * 0.
     */
    fun setFileAudio(audioFile: File?) {
        info { "setFileAudio" }
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "MellaFen"))
        val videoSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(audioFile))
        // Remember the current position so playback resumes there once the new source is ready
        positionInit = player?.currentPosition ?: 0
        player?.prepare(videoSource)
    }

    /**
     * initNotifications runs on every call, but the player is built only when none exists. A later
     * initPlayer leaves the current source playing, so swapping sources goes through setFileAudio.
     */
    private fun initPlayerVideoSource(videoSource: ExtractorMediaSource) {
        initNotifications()
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this.context, DefaultTrackSelector())
            exoPlayerView.player = player
            // A negative timeout keeps the controller from auto-hiding.
            exoPlayerView.controllerShowTimeoutMs = -1
            player?.addListener(this)
            // The view's own play and pause buttons are rerouted so that each press also refreshes
            // the notification and honours the first-play callback.
            exoPlayerView.findViewById<View>(R.id.exo_play).setOnClickListener { play() }
            exoPlayerView.findViewById<View>(R.id.exo_pause).setOnClickListener { pause() }
            btnSpeed = exoPlayerView.findViewById(R.id.btnSpeed)
            btnSpeed.setOnClickListener { speedCLicked() }
            btnDownload = exoPlayerView.findViewById(R.id.btnDownload)
            btnDownload.setOnClickListener { onDownloadClickListener() }
            player?.prepare(videoSource)
        }
    }

    fun enableDownload(enable: Boolean) {
        btnDownload.isEnabled = enable
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

    override fun onPlayerError(error: ExoPlaybackException) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

    override fun onSeekProcessed() {}

    /**
     * Fires on every state or playWhenReady change, so the pending seek runs on the first
     * non-buffering state after prepare.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING) {
            progressView?.visibility = View.VISIBLE
        } else {
            progressView?.visibility = View.GONE
            // Example: setFileAudio at 42000 ms stores 42000 and prepares. When buffering ends,
            // the player seeks to 42000 and the field is reset to 0, so the seek happens once.
            if (positionInit != 0L) {
                player?.seekTo(positionInit)
                    positionInit = 0
            }
        }
    }

    private fun releasePlayer() {
        if (player != null) {
            player?.release()
            player = null
        }
    }

    /**
     * The first call only sets firstTimePlayed and invokes onFirstPlayClickListener, with no
     * playback or notification. Every later call plays and updates the notification.
     */
    fun play() {
        if (!firstTimePlayed) {
            firstTimePlayed = true
            onFirstPlayClickListener()
        } else {
            player?.playWhenReady = true
            showNotificationAudio()
        }
    }

    private fun pause() {
        player?.playWhenReady = false
        showNotificationAudio()
    }

    private fun downloadClicked() {
    }

    /**
     * Cycles the speed 1 → 1.5 → 2 → 1 and swaps the icon to match. Any other current speed resets
     * to 1. Exact float comparison matches because these literals are the only speeds set here.
     */
    private fun speedCLicked() {
        val currentSpeed = player?.playbackParameters?.speed ?: 1f
        var newSpeed = 1f
        if (currentSpeed == 1f) {
            newSpeed = 1.5f
            btnSpeed.setImageResource(R.drawable.ic_speed_1_5x)
        } else if (currentSpeed == 1.5f) {
            newSpeed = 2f
            btnSpeed.setImageResource(R.drawable.ic_speed_2x)
        } else if (currentSpeed == 2f) {
            newSpeed = 1f
            btnSpeed.setImageResource(R.drawable.ic_speed_1x)
        } else {
            newSpeed = 1f
            btnSpeed.setImageResource(R.drawable.ic_speed_1x)
        }
        info{ "current $currentSpeed / new $newSpeed" }
        player?.setPlaybackParameters(PlaybackParameters(newSpeed))
    }

    private fun initNotifications() {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A receiver from an earlier call is unregistered before it is replaced.
        notificationReceiver?.let { context.unregisterReceiver(it) }
        notificationReceiver = MusicNotificationClickBroadcastReceiver()
        val filterMusicNotification = IntentFilter()
        filterMusicNotification.addAction(ACTION_PLAY)
        filterMusicNotification.addAction(ACTION_PAUSE)
        context.registerReceiver(notificationReceiver, filterMusicNotification)
        MusicNotificationClickBroadcastReceiver.ObservableMusicNotification.instance.addObserver(this)
    }

    /**
     * Built afresh on each play or pause. The play and pause PendingIntents share request code 33
     * but carry different actions, so they stay distinct.
     */
    private fun createNotificationAudio(): NotificationCompat.Builder {
        // Creating a channel that already exists is allowed, so this runs on every build.
        createNotificationChannel()
        val intentPlay = Intent(ACTION_PLAY)
        val pendingIntentPlay = PendingIntent.getBroadcast(context, 33, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT)
        val intentPause = Intent(ACTION_PAUSE)
        val pendingIntentPause = PendingIntent.getBroadcast(context, 33, intentPause, PendingIntent.FLAG_UPDATE_CURRENT)
        val nBuilder = NotificationCompat.Builder(context, CHANNEL_ID_NOTIFICATIONS_AUDIO)
                .setAutoCancel(false)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(titlePost)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notification)
                .setVibrate(longArrayOf(0L))
        // While playing, the notification offers PAUSE and is ongoing, so it can't be swiped away.
        // Otherwise it offers PLAY and can be dismissed.
        if (player?.playWhenReady == true) {
            nBuilder.addAction(R.drawable.ic_pause_notification, "PAUSE", pendingIntentPause)
            nBuilder.setOngoing(true)
        } else {
            nBuilder.addAction(R.drawable.ic_play_notification, "PLAY", pendingIntentPlay)
            nBuilder.setOngoing(false)
        }
        // Tapping the notification body opens PostActivity.
        val intentPostActivity = Intent(context, PostActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, intentPostActivity, PendingIntent.FLAG_UPDATE_CURRENT)
        nBuilder.setContentIntent(pendingIntent)
        return nBuilder
    }

    private fun showNotificationAudio() {
        notificationManager?.notify(COD_NOTIFICACAO_MUSICA, createNotificationAudio().build())
    }

    private fun cancelNotificationAudio() {
        info { "cancelNotification Audio" }
        notificationManager?.cancel(COD_NOTIFICACAO_MUSICA)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Geral"
            val description = "Receba notificações do app"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(CHANNEL_ID_NOTIFICATIONS_AUDIO, name, importance)
            mChannel.description = description
            mChannel.vibrationPattern = longArrayOf(0L)
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(mChannel)
        }
    }

    /**
     * arg must be a non-null String, or the cast throws. Each branch sets playWhenReady before
     * calling play() or pause(). On the first play, play() only fires onFirstPlayClickListener,
     * yet playback still starts here.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg as String == ACTION_PLAY) {
            player?.playWhenReady = true
            play()
        } else if (arg == ACTION_PAUSE) {
            player?.playWhenReady = false
            pause()
        }
    }

    /**
     * This must be called when the owner is destroyed. It releases the player, removes the
     * notification, and unregisters the receiver and the observer registered in initNotifications.
     */
    fun onDestroy() {
        info{ "Exo_onDestroy: "}
        // Releases the player before removing the notification and detaching from both
        // notification paths, so a late broadcast finds a null player and does nothing.
        releasePlayer()
        cancelNotificationAudio()
        MusicNotificationClickBroadcastReceiver.ObservableMusicNotification.instance.deleteObserver(this)
        if (notificationReceiver != null) {
            context.unregisterReceiver(notificationReceiver)
        }
    }
}
