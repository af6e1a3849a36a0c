package org.telegram.ui.Wallet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

import org.telegram.ui.ActionBar.Theme;

/**
 * Frosted-glass backgrounds over a blurred capture of the screen: each background shows, inside
 * its rounded shape, the part of the capture that lies behind its view, under a theme tint.
 */
final class GlassBackdrop {
    private Bitmap bitmap;
    // Where the captured area lies in window coordinates: left, top, width, height.
    private final int[] frame = new int[4];

    /** The blurred capture (null clears it); it covers the frame set by setFrame. */
    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Takes the view's window position and size as the area the capture covers. */
    static void setFrame(GlassBackdrop backdrop, View view) {
        view.getLocationInWindow(backdrop.frame);
        backdrop.frame[2] = view.getWidth();
        backdrop.frame[3] = view.getHeight();
    }

    /** What redraws when the backdrop changes. */
    interface Host {
        void invalidate();
    }

    static final class ViewHost implements Host {
        private final View view;

        ViewHost(View view) {
            this.view = view;
        }

        @Override
        public void invalidate() {
            view.invalidate();
        }
    }

    /** A theme colour looked up at draw time, so it follows theme changes. */
    static final class ThemeTint {
        private final Theme.ResourcesProvider resourcesProvider;
        private final int colorKey;

        ThemeTint(Theme.ResourcesProvider resourcesProvider, int colorKey) {
            this.resourcesProvider = resourcesProvider;
            this.colorKey = colorKey;
        }

        int getColor() {
            return Theme.getColor(colorKey, resourcesProvider);
        }
    }

    /** Makes the glass backgrounds of one screen and refreshes them together. */
    static final class Renderer {
        private final GlassBackdrop backdrop;
        private final ArrayList<GlassDrawable> drawables = new ArrayList<>();
        private Host host;

        Renderer(GlassBackdrop backdrop) {
            this.backdrop = backdrop;
        }

        /** The host redraws on refresh; the frame follows the anchor's layout. */
        void attach(Host host, View anchor) {
            this.host = host;
            anchor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                setFrame(backdrop, v);
                invalidate();
            });
        }

        GlassDrawable createBackground(View view, ThemeTint tint) {
            GlassDrawable drawable = new GlassDrawable(backdrop, view, tint);
            drawables.add(drawable);
            return drawable;
        }

        /** Redraws every background, e.g. once the capture is ready. */
        void invalidate() {
            for (GlassDrawable drawable : drawables) {
                drawable.invalidateSelf();
            }
            if (host != null) {
                host.invalidate();
            }
        }
    }

    static final class GlassDrawable extends Drawable {
        private final GlassBackdrop backdrop;
        private final View view;
        private final ThemeTint tint;
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Rect source = new Rect();
        private final Path clip = new Path();
        private final int[] location = new int[2];
        private int inset;
        private float radius;
        private int alpha = 255;

        GlassDrawable(GlassBackdrop backdrop, View view, ThemeTint tint) {
            this.backdrop = backdrop;
            this.view = view;
            this.tint = tint;
        }

        /** The glass shape's inset from the drawable's bounds on every side. */
        void setInset(int inset) {
            this.inset = inset;
            invalidateSelf();
        }

        void setCornerRadius(float radius) {
            this.radius = radius;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            if (rect.isEmpty()) {
                return;
            }
            canvas.save();
            clip.rewind();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            Bitmap bitmap = backdrop.bitmap;
            int[] frame = backdrop.frame;
            if (bitmap != null && !bitmap.isRecycled() && frame[2] > 0 && frame[3] > 0) {
                // The part of the capture behind the glass: the view's window position relative
                // to the captured frame, scaled to the capture's size.
                view.getLocationInWindow(location);
                float sx = bitmap.getWidth() / (float) frame[2], sy = bitmap.getHeight() / (float) frame[3];
                float x = location[0] - frame[0] + rect.left, y = location[1] - frame[1] + rect.top;
                source.set(Math.round(x * sx), Math.round(y * sy), Math.round((x + rect.width()) * sx), Math.round((y + rect.height()) * sy));
                bitmapPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, source, rect, bitmapPaint);
            }
            int color = tint.getColor();
            tintPaint.setColor(color);
            tintPaint.setAlpha(Math.round((color >>> 24) * 0.82f * alpha / 255f));
            canvas.drawRect(rect, tintPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            tintPaint.setColorFilter(colorFilter);
            bitmapPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
