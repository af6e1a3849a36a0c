/*
 * Draws spoiler dots. addSpoilers walks a layout's spoiler spans and gives each line segment an
 * effect bounded by that segment; setBounds scatters random dots with random velocities inside it;
 * draw moves them by the time since the previous frame and bounces them off the edges. Effects are
 * pooled through the recycled stack, so repeated relayouts reuse objects. While active, each draw
 * asks the parent view for another frame, so the dots keep moving as long as the parent keeps
 * drawing them.
 */
package spoilers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.TextStyleSpan;

import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Drifting dots that hide a spoiler's text. One effect covers one line's part of a spoiler span;
 * {@link #addSpoilers} makes them for a laid-out text.
 */
public class SpoilerEffect extends Drawable {

    /**
     * Dot density: dots per 100dp of width on a 20dp tall line.
     */
    private static final int DOTS_PER_100DP = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Four floats per dot: x, y, then the x and y velocities in pixels per second.
     */
    private float[] dots = new float[0];
    private View parent;
    private boolean active = true;
    /**
     * Time of the previous draw in ms; 0 means the next draw must not move the dots.
     */
    private long lastTime;

    /** Makes (or reuses from recycled) an effect for every line piece of every spoiler in the layout. */
    public static void addSpoilers(View parent, Layout layout, Stack<SpoilerEffect> recycled, List<SpoilerEffect> out) {
        // Every effect from the previous call goes back to the pool before out is refilled, so the
        // caller's list holds only this layout's effects.
        recycled.addAll(out);
        out.clear();
        if (layout == null || !(layout.getText() instanceof Spanned)) {
            return;
        }
        Spanned text = (Spanned) layout.getText();
        for (TextStyleSpan span : text.getSpans(0, text.length(), TextStyleSpan.class)) {
            // Only spans that have the spoiler flag and lack the revealed flag are covered.
            if ((span.getFlags() & TextStyleSpan.FLAG_STYLE_SPOILER) == 0 || (span.getFlags() & TextStyleSpan.FLAG_STYLE_SPOILER_REVEALED) != 0) {
                continue;
            }
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            // A span that ends exactly where a line ends has its end offset mapped to the
            // following line. That line's clipped range is empty and is skipped below.
            int firstLine = layout.getLineForOffset(start), lastLine = layout.getLineForOffset(end);
            for (int line = firstLine; line <= lastLine; line++) {
                int lineStart = Math.max(start, layout.getLineStart(line));
                int lineEnd = Math.min(end, layout.getLineEnd(line));
                if (lineEnd <= lineStart) {
                    continue;
                }
                float x1 = layout.getPrimaryHorizontal(lineStart);
                // A segment that reaches the end of its line extends to the line's right edge;
                // otherwise it ends at the horizontal position of its end offset.
                float x2 = lineEnd >= layout.getLineEnd(line) ? layout.getLineRight(line) : layout.getPrimaryHorizontal(lineEnd);
                SpoilerEffect effect = recycled.isEmpty() ? new SpoilerEffect() : recycled.pop();
                effect.parent = parent;
                // min and max keep the rectangle ordered when RTL text puts the start offset to
                // the right. setBounds calls onBoundsChange when the rectangle differs, which
                // regenerates the dots.
                effect.setBounds((int) Math.min(x1, x2), layout.getLineTop(line), (int) Math.ceil(Math.max(x1, x2)), layout.getLineBottom(line));
                out.add(effect);
            }
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Width is scaled by 60 per 100dp, times the whole number of 20dp steps in the height, and
        // never goes under 4. A 200dp by 20dp segment gets 2 × 60 × 1 = 120 dots; a 200dp by 50dp
        // one gets 2 × 60 × 2 = 240.
        int count = Math.max(4, (int) (bounds.width() / (float) AndroidUtilities.dp(100) * DOTS_PER_100DP * Math.max(1, bounds.height() / AndroidUtilities.dp(20))));
        dots = new float[count * 4];
        for (int i = 0; i < count; i++) {
            dots[i * 4] = bounds.left + random.nextFloat() * bounds.width();
            dots[i * 4 + 1] = bounds.top + random.nextFloat() * bounds.height();
            // Velocities lie within ±6dp per second on each axis.
            dots[i * 4 + 2] = (random.nextFloat() - 0.5f) * AndroidUtilities.dp(12);
            dots[i * 4 + 3] = (random.nextFloat() - 0.5f) * AndroidUtilities.dp(12);
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** Moving dots (true) or still ones (false). */
    public void setActive(boolean active) {
        this.active = active;
        // Clearing lastTime makes the first draw after a change a still frame, so the dots don't
        // jump by the time spent paused.
        lastTime = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        long now = SystemClock.elapsedRealtime();
        // Seconds since the last frame, capped at 50ms so a long gap moves a dot at most 0.3dp. It
        // is zero when inactive or on the first frame.
        float dt = active && lastTime != 0 ? Math.min(50, now - lastTime) / 1000f : 0f;
        lastTime = now;
        float radius = AndroidUtilities.dpf(0.8f);
        for (int i = 0; i < dots.length; i += 4) {
            float x = dots[i] + dots[i + 2] * dt, y = dots[i + 1] + dots[i + 3] * dt;
            // A dot that leaves the rectangle reverses that velocity component and is clamped to
            // the edge, so it heads back inside on the next frame.
            if (x < b.left || x > b.right) {
                dots[i + 2] = -dots[i + 2];
                x = Math.max(b.left, Math.min(b.right, x));
            }
            if (y < b.top || y > b.bottom) {
                dots[i + 3] = -dots[i + 3];
                y = Math.max(b.top, Math.min(b.bottom, y));
            }
            dots[i] = x;
            dots[i + 1] = y;
            canvas.drawCircle(x, y, radius, paint);
        }
        // Keeps the animation going by requesting another frame from the parent. An inactive or
        // parentless effect draws once and stops.
        if (active && parent != null) {
            parent.postInvalidateOnAnimation();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
