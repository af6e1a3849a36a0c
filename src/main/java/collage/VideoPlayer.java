/*
 * Defines the interface that collage code uses to drive a video player and its view.
 * Implementations must supply the playback state checks, prepare/start/pause/stop, position and
 * duration, the listener, surface, rotation and overlay wiring. Every default method passes this
 * and its arguments to the matching PlayerHooks method. Through those defaults, an implementation
 * that doesn't override them reports not ready, not looping and not muted, returns null views and
 * a null resource, and ignores volume, seek, track and view-attach calls.
 */
package collage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import java.util.List;

import media.VideoResource;
import org.telegram.ui.Components.VideoTransformer;

// unified access to video view and transforms

public interface VideoPlayer {

    boolean isRecording();

    int getVideoWidth();

    int getVideoHeight();

    void getBounds(Rect rect);

    float getAspectRatio();

    /**
     * The inherited version returns false without touching the transformer.
     */
    default boolean applyTransform(boolean allowCrop, float fillingOffsetY, VideoTransformer transformer) {
        return PlayerHooks.applyTransform(this, allowCrop, fillingOffsetY, transformer);
    }

    default boolean isLooping() {
        return PlayerHooks.isLooping(this);
    }

    /**
     * The inherited version is independent of isLoading, isPlaying and the other state methods
     * declared here.
     */
    default boolean isReady() {
        return PlayerHooks.isReady(this);
    }

    boolean isLoading();

    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    default View getView() {
        return PlayerHooks.getView(this);
    }

    default VideoResource getVideoResource() {
        return PlayerHooks.getVideoResource(this);
    }

    default int getPlaybackState() {
        return PlayerHooks.getPlaybackState(this);
    }

    void prepare();

    /**
     * The playerSize argument is passed to the hook's parameter named playerSide.
     */
    default void setTracks(List trackInfo, int playerSize) {
        PlayerHooks.setTracks(this, trackInfo, playerSize);
    }

    void start();

    void pause();

    default void setVolume(float v) {
        PlayerHooks.setVolume(this, v);
    }

    default void seekTo(long max) {
        PlayerHooks.seekTo(this, max);
    }

    /**
     * The inherited version returns null, so callers that place the view must handle null unless
     * the implementation overrides this.
     */
    default View createView(Context context) {
        return PlayerHooks.createView(this, context);
    }

    void setListener(PlayerListener listener);

    default void drawFrame(Canvas c, int w, int h) {
        PlayerHooks.drawFrame(this, c, w, h);
    }

    default void release() {
        PlayerHooks.release(this);
    }

    void stop();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    default void attachView(View white_page) {
        PlayerHooks.attachView(this, white_page);
    }

    default void removeView(View white_page) {
        PlayerHooks.removeView(this, white_page);
    }

    default boolean isMuted() {
        return PlayerHooks.isMuted(this);
    }

    long getCurrentPosition();

    void setRotation(int rotation);

    long getDuration();

    void setOverlayView(View subtitleView);

    void addView(View view);
}
