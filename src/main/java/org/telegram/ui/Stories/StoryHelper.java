/*
 * Adapts a list of dialog cells to StoryViewer's PlaceProvider: on each call the returned lambda
 * walks the list's attached children and copies the matching cell's avatar bounds into the
 * caller's rectangle.
 */
package org.telegram.ui.Stories;

import android.view.View;

import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.GlassRecyclerView;

public final class StoryHelper {

    private StoryHelper() {
    }

    /** Finds a dialog's avatar among the dialog cells the list shows. */
    public static StoryViewer.PlaceProvider forList(GlassRecyclerView list) {
        return (dialogId, out) -> {
            // Only attached children are checked, so a dialog scrolled out of view, or a null
            // list, gives false.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof DialogCell && ((DialogCell) child).getDialogId() == dialogId) {
                    ((DialogCell) child).getAvatarBounds(out);
                    return true;
                }
            }
            return false;
        };
    }
}
