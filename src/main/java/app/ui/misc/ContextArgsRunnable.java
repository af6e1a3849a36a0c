/*
 * Captures a context, a count, an id and a BottomSheet array, so that SheetHelpers.openSheet can
 * run later with exactly these values, for example when posted as a Runnable.
 */
package app.ui.misc;

import android.content.Context;

import org.telegram.ui.ActionBar.BottomSheet;

public final class ContextArgsRunnable implements Runnable {
    public final Context context;
    public final int count;
    public final long id;
    /**
     * Stored by reference, so changes to the array before run still reach openSheet.
     */
    public final BottomSheet[] items;

    public ContextArgsRunnable(Context context, int count, long id, BottomSheet[] items) {
        this.context = context;
        this.count = count;
        this.id = id;
        this.items = items;
    }

    @Override
    public final void run() {
        SheetHelpers.openSheet(context, count, id, items);
    }
}
