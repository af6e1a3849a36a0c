/*
 * Captures a context, a count, an id and a BottomSheet array, so that SheetHelpers.updateSheet can
 * run later with exactly these values when executed as a Runnable.
 */
package app.ui.misc;

import android.content.Context;

import org.telegram.ui.ActionBar.BottomSheet;

public final class ContextArgsTask implements Runnable {
    public final Context context;
    public final int count;
    public final long id;
    /**
     * Stored by reference, so later changes to the array are seen by updateSheet.
     */
    public final BottomSheet[] items;

    public ContextArgsTask(Context context, int count, long id, BottomSheet[] items) {
        this.context = context;
        this.count = count;
        this.id = id;
        this.items = items;
    }

    @Override
    public final void run() {
        SheetHelpers.updateSheet(context, count, id, items);
    }
}
