/*
 * Supplies the behaviour behind VideoPlayer's default methods. Each static method receives the
 * player and returns a fixed value without using its arguments: false for readiness, looping,
 * muting and transforms, true for enabled and attached, null for views and the resource, and 0 for
 * playback state. The void methods do nothing.
 */
package collage;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;

import media.VideoResource;
import org.telegram.ui.Components.VideoTransformer;

public abstract class PlayerHooks {
    public static boolean isReady(VideoPlayer p) {
        return false;

    }
    public static void release(VideoPlayer p) {

    }
    public static View createView(VideoPlayer p, Context mContext) {
        return null;
    }
    public static void drawFrame(VideoPlayer p, Canvas c, int w, int h) {

    }
    public static View getView(VideoPlayer p) {
        return null;
    }
    public static VideoResource getVideoResource(VideoPlayer p) {
        return null;
    }
    public static int getPlaybackState(VideoPlayer p) {
        return 0;
    }
    public static void setTracks(VideoPlayer p, List trackInfo, int playerSide) {

    }

    public static boolean isEnabled(VideoPlayer p) {
        return true;
    }

    public static boolean isAttached(VideoPlayer p) {
        return true;
    }

    public static boolean isMuted(VideoPlayer p) {
        return false;
    }

    public static void seekTo(VideoPlayer p, long seek) {

    }

    public static void attachView(VideoPlayer p, View white_page) {
    }

    public static void removeView(VideoPlayer p, View white_page) {

    }

    public static void detachView(VideoPlayer p, View surfaceView) {

    }

    public static void setSurfaceView(VideoPlayer p, View surfaceView) {

    }

    public static boolean isLooping(VideoPlayer p) {
        return false;
    }

    /**
     * A false return reports that no transform was applied.
     */
    public static boolean applyTransform(VideoPlayer p, boolean allowCrop, float fillingOffsetY, VideoTransformer transform) {
        return false;
    }

    public static void setVolume(VideoPlayer p, float v) {

    }
}
