package glass;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.SectionsDecoration;

/** Redraws a list's grouped-section backgrounds into a glass layer. */
public final class GlassSections {

    private static final RectF tmp = new RectF();
    private static final int[] listPos = new int[2];
    private static final int[] rootPos = new int[2];

    private GlassSections() {
    }

    /**
     * Draws the sections of {@code sections}' decoration that fall inside {@code rect} (in the
     * coordinates of {@code root}), placed where {@code listView} is inside {@code root}. Nothing
     * when the list doesn't allow capturing its sections.
     */
    public static void drawSection(GlassRecyclerView listView, Canvas canvas, RectF rect, GlassRecyclerView sections, View root) {
        SectionsDecoration decoration = sections.getSectionsDecoration();
        if (decoration == null || !sections.isCaptureSectionsDecoratorAllowed()) {
            return;
        }
        listView.getLocationInWindow(listPos);
        root.getLocationInWindow(rootPos);
        float dx = listPos[0] - rootPos[0], dy = listPos[1] - rootPos[1];
        tmp.set(rect);
        tmp.offset(-dx, -dy);
        canvas.save();
        canvas.translate(dx, dy);
        decoration.draw(canvas, tmp);
        canvas.restore();
    }
}
