// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served by any registry here).
package com.google.android.exoplayer2;

import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in: no media is decoded or shown. It keeps the state the app sets and reads (the
 * prepared source, playWhenReady, the position from seekTo, the speed, the surface) and tells its
 * listeners of state changes. The duration stays unknown.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private SurfaceView surfaceView;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        if (resetPosition) position = 0;
        setState(STATE_BUFFERING);
        setState(STATE_READY);
    }

    /** The uri of the prepared source; null before prepare. */
    public Uri getSourceUri() {
        return source == null ? null : source.getUri();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
        for (Player.EventListener l : listeners) l.onSeekProcessed();
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        parameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        for (Player.EventListener l : listeners) l.onPlaybackParametersChanged(parameters);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (this.surfaceView == surfaceView) this.surfaceView = null;
    }

    public void release() {
        state = STATE_IDLE;
        listeners.clear();
    }

    private void setState(int newState) {
        state = newState;
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, newState);
    }
}
