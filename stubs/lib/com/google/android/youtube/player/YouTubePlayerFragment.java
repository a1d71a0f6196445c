// Stand-in for the YouTube Android Player API (com.google.android.youtube.player, not served by any
// registry here): a plain stand-in that shows no video.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * initialize reports success at once with a player that keeps the video id, the playing state and
 * the position it is given; the duration stays unknown (0).
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    /**
     * Hands out one StandInPlayer per fragment, kept across initialize calls, whose cue, load and
     * play calls only update its fields and call the state listener in order: onLoading, onLoaded,
     * then onVideoStarted.
     */
    private StandInPlayer player;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty frame, where the real fragment hosts the YouTube player view.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The real API reports asynchronously once the YouTube service connects; here the listener
        // runs inside this call, and wasRestored is true on any later call.
        boolean restored = player != null;
        if (player == null) player = new StandInPlayer();
        listener.onInitializationSuccess(this, player, restored);
    }

    static final class StandInPlayer implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private String videoId;
        private boolean playing;
        private int position;

        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            loadVideo(videoId, 0);
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            cue(videoId, timeMillis);
            play();
        }

        @Override
        public void cueVideo(String videoId) {
            cue(videoId, 0);
        }

        private void cue(String id, int timeMillis) {
            videoId = id;
            playing = false;
            position = Math.max(0, timeMillis);
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(id);
            }
        }

        @Override
        public void play() {
            if (videoId == null || playing) return;
            playing = true;
            if (stateListener != null) stateListener.onVideoStarted();
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            // Stays at the cued value while playing, where the real player advances.
            return position;
        }

        @Override
        public int getDurationMillis() {
            return 0;
        }
    }
}
