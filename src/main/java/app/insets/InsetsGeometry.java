package app.insets;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

/** Type-mask tests and view placement for the insets classes. */
final class InsetsGeometry {

    private InsetsGeometry() {
    }

    /** True when the mask holds any bit of the given insets type. */
    static boolean hasType(int mask, int type) {
        return (mask & type) != 0;
    }

    /**
     * The bounds of {@code view} in the coordinates of {@code ancestor}, through each view's
     * position, transform and its parent's scroll; false when the ancestor is not above the view.
     */
    static boolean getBoundsInAncestor(View view, View ancestor, RectF out) {
        out.set(0, 0, view.getWidth(), view.getHeight());
        View current = view;
        while (current != ancestor) {
            if (!current.getMatrix().isIdentity()) {
                current.getMatrix().mapRect(out);
            }
            out.offset(current.getLeft(), current.getTop());
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            current = (View) parent;
            out.offset(-current.getScrollX(), -current.getScrollY());
        }
        return true;
    }
}
