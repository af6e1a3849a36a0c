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

    /**
     * Takes a caller-owned Rect; with a void return, the bounds can only come back through it.
     */
    void getBounds(Rect rect);

    float getAspectRatio();

    boolean applyTransform(boolean allowCrop, float fillingOffsetY, VideoTransformer transformer);

    boolean isLooping();

    boolean isReady();

    boolean isLoading();

    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    View getView();

    VideoResource getVideoResource();

    int getPlaybackState();

    void prepare();

    void setTracks(List trackInfo, int playerSize);

    void start();

    void pause();

    void setVolume(float v);

    /**
     * The position is a long here, while PlayerHooks.seekTo takes an int.
     */
    void seekTo(long max);

    View createView(Context context);

    void setListener(PlayerListener listener);

    void drawFrame(Canvas c, int w, int h);

    void release();

    void stop();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void attachView(View white_page);

    void removeView(View white_page);

    boolean isMuted();

    long getCurrentPosition();

    void setRotation(int rotation);

    long getDuration();

    void setOverlayView(View subtitleView);

    void addView(View view);
}
