// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served by any registry here).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * A FrameLayout with a SurfaceView and the app's controller layout, found by its name
 * exo_playback_control_view as apps override it. Its exo_play and exo_pause buttons set
 * playWhenReady until the app sets its own listeners. Nothing is drawn on the surface.
 */
public class SimpleExoPlayerView extends FrameLayout {
    /**
     * Shows the video surface and an optional inflated controller that only the setters and show
     * or hide calls make visible, and tells the visibility listener of each real change; there is
     * no touch handling.
     */
    private final SurfaceView surfaceView;
    private final View controller;
    private SimpleExoPlayer player;
    private boolean useController = true;
    /**
     * Stored and returned only; the controller never hides on its own, unlike ExoPlayer, which
     * hides it after this many milliseconds.
     */
    private int controllerShowTimeoutMs = 5000;
    private PlaybackControlView.VisibilityListener visibilityListener;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int layout = context.getResources().getIdentifier("exo_playback_control_view", "layout", context.getPackageName());
        // With no app layout of that name, controller stays null and no controls appear, unlike
        // ExoPlayer, which ships its own layout under that name.
        controller = layout == 0 ? null : LayoutInflater.from(context).inflate(layout, this, false);
        if (controller != null) {
            addView(controller);
            bindButton("exo_play", true);
            bindButton("exo_pause", false);
        }
    }

    private void bindButton(String name, final boolean play) {
        View button = findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
        if (button != null) button.setOnClickListener(v -> {
            if (player != null) player.setPlayWhenReady(play);
        });
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        if (player != null) player.setVideoSurfaceView(surfaceView);
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public int getControllerShowTimeoutMs() {
        return controllerShowTimeoutMs;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void showController() {
        if (useController) setControllerVisibility(View.VISIBLE);
    }

    public void hideController() {
        setControllerVisibility(View.GONE);
    }

    private void setControllerVisibility(int visibility) {
        if (controller == null || controller.getVisibility() == visibility) return;
        controller.setVisibility(visibility);
        if (visibilityListener != null) visibilityListener.onVisibilityChange(visibility);
    }
}
