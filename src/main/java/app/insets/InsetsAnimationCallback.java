/*
 * Forwards keyboard-driven window-insets animations on one view group to registered listeners,
 * each getting the insets clipped to its own view's position inside that group. onStart and onEnd
 * count running animations, so listeners hear one start when the first begins and one end when the
 * last finishes. onProgress dispatches per-frame insets only while some running animation includes
 * the IME type.
 */
package app.insets;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

public class InsetsAnimationCallback extends WindowInsetsAnimationCompat.Callback {
    /**
     * Scratch objects shared by every call of the static computeInsets; each call overwrites their
     * contents.
     */
    private static final Rect tmpRect = new Rect();
    private static final RectF tmpRectF = new RectF();
    private static final PointF tmpPoint = new PointF();
    /**
     * Copy-on-write, so a listener added or removed during a dispatch loop does not disturb that
     * loop, which iterates over a snapshot.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Animations between onStart and onEnd; notifications fire only on the 0 to 1 and 1 to 0
     * transitions.
     */
    private int runningAnimations;
    private final ViewGroup viewGroup;

    /**
     * Computes the insets of a view relative to another view.
     *
     * @param insets  the insets to translate
     * @param view    the view to compute insets for
     * @param relView the parent view to calculate the relative content rect
     * @return the computed insets, or null if they can't be computed.
     */
    public static WindowInsetsCompat computeInsets(final WindowInsetsCompat insets, final View view, final View relView) {
        if (view != null && relView != null && insets != null) {
            if (InsetsGeometry.getBoundsInAncestor(view, relView, tmpRectF)) {
                tmpRectF.round(tmpRect);
                final int left = tmpRect.left;
                final int top = tmpRect.top;
                // Bounds are read in relView coordinates, so right and bottom gaps come from
                // relView's size. Example: relView 1080x2400 and bounds (0, 100, 1080, 2200) give
                // insets.inset(0, 100, 0, 200); negative gaps are clamped to 0, and all-zero gaps
                // return insets itself.
                final int right = relView.getWidth() - tmpRect.right;
                final int bottom = relView.getHeight() - tmpRect.bottom;
                return left != 0 || top != 0 || right != 0 || bottom != 0 ? insets.inset(Math.max(0, left), Math.max(0, top),
                        Math.max(0, right), Math.max(0, bottom)) : insets;
            }
        }

        // Reached when any argument is null or getBoundsInAncestor returns false.
        return null;
    }

    public static WindowInsetsCompat getInsetsForView(final View view) {
        // Measured against the root view, so the window insets shrink by the space between view
        // and the window edges.
        return computeInsets(ViewCompat.getRootWindowInsets(view), view, view.getRootView());
    }

    public InsetsAnimationCallback(final ViewGroup viewGroup) {
        // Dispatch mode 0 is DISPATCH_MODE_STOP, so the framework does not pass these callbacks on
        // to children of viewGroup.
        super(0);
        this.viewGroup = viewGroup;
        ViewCompat.setWindowInsetsAnimationCallback(viewGroup, this);
    }

    private void dispatchInsets(WindowInsetsCompat windowInsets) {
        for (final InsetsAnimationListener l : (Iterable<InsetsAnimationListener>) listeners) {
            final View view = l.getView();
            // Listeners whose view yields null insets, such as a null view, are skipped for this
            // frame.
            final WindowInsetsCompat insets = computeInsets(windowInsets, view, viewGroup);
            if (insets != null) {
                l.applyInsets(view, insets);
            }
        }
    }

    private void notifyAnimationEnd() {
        for (final InsetsAnimationListener l : (Iterable<InsetsAnimationListener>) listeners) {
            l.onAnimationEnd();
        }
    }

    private void notifyAnimationStart() {
        for (final InsetsAnimationListener l : (Iterable<InsetsAnimationListener>) listeners) {
            l.onAnimationStart();
        }
    }

    @Override
    public void onEnd(final WindowInsetsAnimationCompat animation) {
        super.onEnd(animation);

        runningAnimations--;
        if (runningAnimations == 0) {
            notifyAnimationEnd();
        }
    }

    @Override
    public WindowInsetsCompat onProgress(final WindowInsetsCompat insets, final List runningAnimations) {
        int mask = 0;

        // Combines getTypeMask() of every running animation into one mask.
        for (final WindowInsetsAnimationCompat animation : (List<WindowInsetsAnimationCompat>) runningAnimations) {
            mask |= animation.getTypeMask();
        }

        final boolean animationsInput = InsetsGeometry.hasType(mask, WindowInsetsCompat.Type.ime());

        // Dispatches only when an animation covers the WindowInsetsCompat.Type.ime() type; the insets are returned
        // unchanged either way.
        if (animationsInput) {
            dispatchInsets(insets);
        }

        return insets;
    }

    @Override
    public WindowInsetsAnimationCompat.BoundsCompat onStart(final WindowInsetsAnimationCompat animation, final WindowInsetsAnimationCompat.BoundsCompat bounds) {
        if (runningAnimations == 0) {
            notifyAnimationStart();
        }

        runningAnimations++;

        return super.onStart(animation, bounds);
    }

    public void addListener(InsetsAnimationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(InsetsAnimationListener listener) {
        listeners.remove(listener);
    }

    public interface InsetsAnimationListener {
        void onAnimationEnd();

        void onAnimationStart();

        void applyInsets(View view, WindowInsetsCompat insets);

        View getView();
    }
}
