/*
 * Records drawing once and replays it at a fixed rectangle. A RenderNode backs it on Android 10
 * and later, and a software Picture on older versions. Callers get an instance from create, draw
 * into the Canvas that beginRecording returns, call endRecording, and then call draw with an
 * alpha. The bounds l, t, r and bottom are fixed at construction, and both variants use them for
 * size and placement.
 */
package org.telegram.utils.twidget;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RenderNode;
import android.os.Build;

import org.telegram.messenger.RenderNodes;

/**
 * Wraps a RenderNode or a Picture with a common API.
 */
public abstract class CanvasRecorder {
    final int l, t, r, bottom;

    CanvasRecorder(int l, int t, int r, int b) {
        this.l = l;
        this.t = t;
        this.r = r;
        this.bottom = b;
    }

    /**
     * The RenderNode variant needs API 29 (Q), so earlier versions fall back to Picture.
     */
    static CanvasRecorder create(String debugName, int l, int t, int r, int b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return new RenderNodeRecorder(debugName, l, t, r, b);
        else return new PictureRecorder(l, t, r, b);
    }

    /**
     * This base version does nothing, so only the RenderNode variant acts on the request.
     */
    public void setCompositingLayer(boolean needsCompositingLayer) {
    }

    abstract Canvas beginRecording();

    public abstract boolean isHardwareCanvas(Canvas canvas);

    abstract void discard();

    public abstract void draw(Canvas canvas, float alpha);

    abstract void endRecording();

    public abstract boolean hasContent();

    private final static class RenderNodeRecorder extends CanvasRecorder {
        private final RenderNode renderNode;

        RenderNodeRecorder(String debugName, int l, int t, int r, int b) {
            super(l, t, r, b);
            renderNode = RenderNodes.createRenderNode(debugName);
            renderNode.setPosition(l, t, r, b);
        }

        @Override
        Canvas beginRecording() {
            // The node was already positioned at l, t, so recording uses local coordinates of size
            // (r - l) by (bottom - t).
            return renderNode.beginRecording(r - l, bottom - t);
        }

        @Override
        public boolean isHardwareCanvas(Canvas canvas) {
            return canvas.isHardwareAccelerated();
        }

        @Override
        void discard() {
            renderNode.discardDisplayList();
        }

        @Override
        public void draw(Canvas canvas, float alpha) {
            // Draw is skipped until a recording exists or after discard has dropped it.
            if (!renderNode.hasDisplayList()) return;
            renderNode.setAlpha(alpha);
            canvas.drawRenderNode(renderNode);
        }

        @Override
        void endRecording() {
            renderNode.endRecording();
        }

        @Override
        public boolean hasContent() {
            return renderNode.hasDisplayList();
        }

        @Override
        public void setCompositingLayer(boolean needsCompositingLayer) {
            renderNode.setUseCompositingLayer(needsCompositingLayer, null);
        }
    }

    private final static class PictureRecorder extends CanvasRecorder {
        private final Picture picture = new Picture();
        private boolean isRecording;

        PictureRecorder(int l, int t, int r, int b) {
            super(l, t, r, b);
        }

        @Override
        Canvas beginRecording() {
            isRecording = true;
            // Each side is clamped to at least 1, so l = r = 10 still records a 1-pixel-wide
            // picture.
            return picture.beginRecording(Math.max(1, r - l), Math.max(1, bottom - t));
        }

        @Override
        public boolean isHardwareCanvas(Canvas canvas) {
            // Returns true whatever canvas is passed.
            return true;
        }

        @Override
        void discard() {
            // This ends an open recording rather than clearing the picture.
            if (isRecording) endRecording();
        }

        @Override
        public void draw(Canvas canvas, float alpha) {
            // Nothing is drawn while recording is still open or when alpha is 0 or below.
            if (isRecording || alpha <= 0f) return;
            int layerCount;
            if (alpha < 1f) {
                // An alpha under 1 draws through an offscreen layer clipped to the bounds; alpha
                // 0.5 gives Math.round(127.5) = 128.
                layerCount = canvas.saveLayerAlpha(l, t, r, bottom, Math.round(alpha * 255f));
            } else {
                layerCount = canvas.save();
            }
            // The picture was recorded at the origin, and restoreToCount undoes both this
            // translate and any layer.
            canvas.translate(l, t);
            canvas.drawPicture(picture);
            canvas.restoreToCount(layerCount);
        }

        @Override
        void endRecording() {
            picture.endRecording();
            isRecording = false;
        }

        @Override
        public boolean hasContent() {
            // Returns true even before anything has been recorded.
            return true;
        }
    }
}
