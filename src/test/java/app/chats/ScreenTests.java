package app.chats;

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
import org.telegram.tgnet.TLObject;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.LaunchActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The started app for the app screens' tests (chats, cyretix, polls, quadafen), and what they read back. */
public final class ScreenTests {

    private ScreenTests() {
    }

    /** Starts the app and waits for the chats of the stand-in's data (data/app_screens.json). */
    public static LaunchActivity start() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> MessagesController.getInstance(0).getChat(2400L) != null);
        return activity;
    }

    /** Runs the UI thread's posts until the condition holds (at most about 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread's posts for about a second (for what should not happen). */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sends a request to the stand-in and returns its answer (null on error). */
    @SuppressWarnings("unchecked")
    public static <T extends TLObject> T rpc(TLObject request) {
        Object[] result = {null, false};
        ConnectionsManager.getInstance(0).sendRequest(request, (response, error) -> {
            result[0] = response;
            result[1] = true;
        });
        waitFor(() -> (Boolean) result[1]);
        return (T) result[0];
    }

    /** The position of the first row the predicate takes, or -1. */
    public static int find(UniversalRecyclerView list, Predicate<UItem> which) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            if (which.test(list.adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps (or long-presses) the first row the predicate takes, as the list's touch handling would. */
    public static boolean tap(GlassRecyclerView list, int position, boolean longPress) {
        try {
            Field field = GlassRecyclerView.class.getDeclaredField(longPress ? "onItemLongClickListener" : "onItemClickListener");
            field.setAccessible(true);
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            View view = holder == null ? null : holder.itemView;
            boolean handled = true;
            if (longPress) {
                handled = ((GlassRecyclerView.OnItemLongClickListener) field.get(list)).onItemClick(view, position);
            } else {
                ((GlassRecyclerView.OnItemClickListener) field.get(list)).onItemClick(view, position);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return handled;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the row at position shows text (its view when laid out, else its item). */
    public static boolean rowShows(UniversalRecyclerView list, int position, String text) {
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            return findText(holder.itemView, text, true) != null;
        }
        UItem item = list.adapter.getItem(position);
        return item != null && (text.equals(String.valueOf(item.text)) || text.equals(String.valueOf(item.subtext)));
    }

    /** The value of a field of the object (declared in its class or a superclass). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Presses the positive button of the alert shown last. */
    public static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view whose text is exactly text in the dialog shown last. */
    public static void clickInLatestDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = findText(dialog.getWindow().getDecorView(), text, true);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root whose text is (or, unless exact, contains) text, or null. */
    public static View findText(View root, String text, boolean exact) {
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
