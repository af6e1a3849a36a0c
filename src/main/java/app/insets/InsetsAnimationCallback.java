package app.insets;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import k0.c0_2;
import k0.p0_2;
import k0.u0_2;

import y6.b_2;

import y9.m_2;

public class InsetsAnimationCallback extends p0_2.b_2 {
    /**
     * Shared scratch objects: computeInsets must not run on two threads at once.
     */
    private static final Rect tmpRect = new Rect();
    private static final RectF tmpRectF = new RectF();
    private static final PointF tmpPoint = new PointF();
    private final a7.c_2 listeners = new a7.c_2();
    /**
     * Counts animations started but not yet ended; listeners hear start on 0 to 1 and end on 1 to
     * 0.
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
    public static u0_2 computeInsets(final u0_2 insets, final View view, final View relView) {
        if (view != null && relView != null && insets != null) {
            if (m_2.d(view, relView, tmpRectF)) {
                tmpRectF.round(tmpRect);
                final int left = tmpRect.left;
                final int top = tmpRect.top;
                // Right and bottom are measured from relView's far edges: width 1080 and rect
                // right 1000 give 80.
                final int right = relView.getWidth() - tmpRect.right;
                final int bottom = relView.getHeight() - tmpRect.bottom;
                // Negative distances clamp to 0; when all four are zero, the given insets are
                // returned as they are.
                return left != 0 || top != 0 || right != 0 || bottom != 0 ? insets.q(Math.max(0, left), Math.max(0, top),
                        Math.max(0, right), Math.max(0, bottom)) : insets;
            }
        }

        // Reached when any argument is null or m_2.d returns false.
        return null;
    }

    public static u0_2 getInsetsForView(final View view) {
        return computeInsets(c0_2.u(view), view, view.getRootView());
    }

    public InsetsAnimationCallback(final ViewGroup viewGroup) {
        super(0);
        this.viewGroup = viewGroup;
        c0_2.e0(viewGroup, this);
    }

    private void dispatchInsets(u0_2 windowInsets) {
        for (final InsetsAnimationListener l : (Iterable<InsetsAnimationListener>) listeners) {
            final View view = l.getView();
            final u0_2 insets = computeInsets(windowInsets, view, viewGroup);
            // Listeners whose view can't be placed relative to viewGroup get no call.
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
    public void b(final p0_2 animation) {
        super.b(animation);

        // Decrement before checking, so the end is reported only when the last running animation
        // ends.
        runningAnimations--;
        if (runningAnimations == 0) {
            notifyAnimationEnd();
        }
    }

    @Override
    public u0_2 d(final u0_2 insets, final List runningAnimations) {
        int mask = 0;

        // Combines c() of every running animation into one mask.
        for (final p0_2 animation : (List<p0_2>) runningAnimations) {
            mask |= animation.c();
        }

        final boolean animationsInput = b_2.a(mask, u0_2.n_2.b());

        // Dispatches only when an animation covers the u0_2.n_2.b() type; the insets are returned
        // unchanged either way.
        if (animationsInput) {
            dispatchInsets(insets);
        }

        return insets;
    }

    @Override
    public p0_2.a_2 e(final p0_2 animation, final p0_2.a_2 bounds) {
        // Checked before the increment, so only the first of overlapping animations reports a
        // start.
        if (runningAnimations == 0) {
            notifyAnimationStart();
        }

        runningAnimations++;

        return super.e(animation, bounds);
    }

    public void addListener(InsetsAnimationListener listener) {
        listeners.add(listener);
    }

    public interface InsetsAnimationListener {
        void onAnimationEnd();

        void onAnimationStart();

        void applyInsets(View view, u0_2 insets);

        View getView();
    }
}
