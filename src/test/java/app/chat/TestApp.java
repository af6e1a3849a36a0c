package app.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The started app for the chat tools' tests, and what they read back from the stand-in. */
final class TestApp {

    private TestApp() {
    }

    /** Starts the app and waits for the dialogs the stand-in (data/chat_tools.json) gives. */
    static LaunchActivity start() throws InterruptedException {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> MessagesController.getInstance(0).getChat(2106L) != null);
        return activity;
    }

    /** Runs the UI thread's posts until the condition holds (at most about 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread's posts for about a second. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The messages of a dialog on the stand-in server, newest first. */
    static ArrayList<TLRPC.Message> history(long dialogId) {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = MessagesController.getInstance(0).getInputPeer(dialogId);
        req.limit = 100;
        ArrayList<TLRPC.Message> result = new ArrayList<>();
        boolean[] done = {false};
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.messages_Messages) {
                result.addAll(((TLRPC.messages_Messages) response).messages);
            }
            done[0] = true;
        });
        try {
            waitFor(() -> done[0]);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    static String ids(long dialogId) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (TLRPC.Message m : history(dialogId)) {
            ids.add(m.id);
        }
        return ids.toString();
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((org.telegram.ui.ActionBar.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root whose text contains text, or null. */
    static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
