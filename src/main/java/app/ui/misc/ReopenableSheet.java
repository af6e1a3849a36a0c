package app.ui.misc;

/** A sheet that opened a fragment and is shown again when that fragment closes (a BottomSheet's show() fits). */
interface ReopenableSheet {
    void show();
}
