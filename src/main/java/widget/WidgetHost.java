package widget;

import org.telegram.tgnet.TLRPC;

/** A widget session that can ask the user for a text (e.g. a gift message). */
public interface WidgetHost {

    /** Gets the text the user entered (with its formatting), and whether it was confirmed. */
    interface TextResultCallback {
        void onResult(TLRPC.TL_textWithEntities text, boolean confirmed);
    }
}
