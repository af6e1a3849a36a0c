/*
 * Robolectric tests start the full LaunchActivity, wait for the account's dialogs to arrive
 * through the paused main looper, then present one screen (dialog picker, profile, chat or forum
 * topic) and inspect its view tree. The static helpers do the shared work: waitFor pumps the
 * looper in bounded steps, findList and hasText walk the hierarchy depth-first, and layout forces
 * a fixed 1080x1920 pass so RecyclerViews bind their visible rows. Each test builds its own
 * activity, and the topic test changes server data, which it removes again in a finally block.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.DialogCell;

import app.chats.ScreenTests;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Polls at most 300 times. Each round advances the paused main looper by 20 ms and sleeps 10
     * ms so background threads can post their results, which caps the wait at 6 s of looper time.
     * It returns quietly on timeout, so a later assertion is what reports the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Searches depth-first with children in index order and returns the first RecyclerView met in
     * pre-order, the root included; null when the tree has none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches the whole text by content, not a substring, so a styled CharSequence still equals a
     * plain String with the same characters.
     */
    private static boolean hasText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A positive id is treated as a user and any other id as a non-user; the first match in the
     * controller's order wins. The 0 return means "none yet", which callers poll on through
     * waitFor.
     */
    private static long firstDialog(MessagesController controller, boolean user) {
        for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
            if (dialog.id > 0 == user) {
                return dialog.id;
            }
        }
        return 0;
    }

    /**
     * Without an exact measure and layout Robolectric leaves the views at zero size, and a
     * RecyclerView then creates no child cells, so getChildAt(0) would be null.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A tapped dialog of a picker goes to the delegate, with its dialog id; nothing is opened. */
    @Test
    public void dialogsPickerHandsThePickToItsDelegate() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        // Dialogs load asynchronously after setup, and the assertion that follows turns a timeout
        // into a readable failure.
        waitFor(() -> !controller.getAllDialogs().isEmpty());
        assertFalse("the stand-in's dialogs are loaded", controller.getAllDialogs().isEmpty());

        Bundle args = new Bundle();
        // Picker mode with the write check off; the count assertion below expects every loaded
        // dialog to be offered.
        args.putBoolean("onlySelect", true);
        args.putBoolean("checkCanWrite", false);
        DialogsActivity picker = new DialogsActivity(args);
        // One-element arrays let the delegate lambda store values that the test reads after the
        // click.
        long[] picked = {0};
        DialogSelection[] where = {null};
        picker.setDelegate((fragment, dialogs, message, param, notify, scheduleDate, id, topic) -> {
            picked[0] = dialogs.get(0).dialogId;
            where[0] = topic;
            return true;
        });
        assertTrue(activity.presentFragment(picker));
        // Lets the fragment's transition and its first adapter fill run on the paused looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        RecyclerView list = findList(picker.fragmentView);
        assertNotNull(list);
        layout(activity.getWindow().getDecorView());
        // The all-dialogs picker must show exactly one row per loaded dialog, with no header or
        // extra rows.
        assertEquals(controller.getAllDialogs().size(), list.getAdapter().getItemCount());
        DialogCell first = (DialogCell) list.getChildAt(0);
        // Row 0 must be the controller's first dialog, so the adapter keeps the controller's
        // order.
        long expected = controller.getAllDialogs().get(0).id;
        assertEquals(expected, first.getDialogId());

        first.performClick();
        assertEquals(expected, picked[0]);
        assertEquals(DialogsActivity.DIALOGS_TYPE_ALL, where[0].dialogsType);
        // After the click the picker is still the last fragment, so the tap opened nothing.
        assertTrue("a pick opens no chat", LaunchActivity.getLastFragment() == picker);
    }

    /** The users-only picker (dialogsType 4) leaves out group and channel dialogs. */
    @Test
    public void usersPickerListsOnlyUsers() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        waitFor(() -> !controller.getAllDialogs().isEmpty());
        Bundle args = new Bundle();
        args.putBoolean("onlySelect", true);
        args.putInt("dialogsType", DialogsActivity.DIALOGS_TYPE_USERS);
        DialogsActivity picker = new DialogsActivity(args);
        activity.presentFragment(picker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(activity.getWindow().getDecorView());

        int users = 0;
        // Iterates over a copy because loading may still be changing the controller's list.
        // Example: ids 5, -10 and 7 give users = 2.
        for (TLRPC.Dialog dialog : new ArrayList<>(controller.getAllDialogs())) {
            users += dialog.id > 0 ? 1 : 0;
        }
        RecyclerView list = findList(picker.fragmentView);
        assertEquals(users, list.getAdapter().getItemCount());
        // Only bound children are checked, which are the rows laid out within the 1920 px height.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(((DialogCell) list.getChildAt(i)).getDialogId() > 0);
        }
    }

    /** A user's profile shows their name and, once the full info is in, their about text. */
    @Test
    public void profileShowsTheUser() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        waitFor(() -> firstDialog(controller, true) != 0);
        long userId = firstDialog(controller, true);
        ProfileActivity profile = ProfileActivity.of(userId);
        assertTrue(activity.presentFragment(profile));
        // The profile requests the full user info; after it arrives, 500 ms more lets the views
        // rebind with it.
        waitFor(() -> controller.getUserFull(userId) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(hasText(profile.fragmentView, UserObject.getUserName(controller.getUser(userId))));
        String about = controller.getUserFull(userId).about;
        // The about text is optional, so it is checked only when the server sent a non-empty one.
        if (about != null && !about.isEmpty()) {
            assertTrue(hasText(profile.fragmentView, about));
        }
    }

    /** A chat lists the dialog's messages loaded from the server, newest at the bottom. */
    @Test
    public void chatShowsTheDialogsMessages() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        waitFor(() -> firstDialog(controller, true) != 0);
        long dialogId = firstDialog(controller, true);
        ChatFragment chat = ChatFragment.of(dialogId);
        assertTrue(activity.presentFragment(chat));
        // The list exists as soon as the fragment is presented; its adapter is then polled until
        // messages arrive.
        RecyclerView list = findList(chat.fragmentView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        layout(activity.getWindow().getDecorView());
        assertTrue(list.getAdapter().getItemCount() > 0);
        // Position 0 is taken as the newest message, and the loop checks that every other laid-out
        // position has a smaller id. findViewByPosition returns null for positions that are not
        // laid out, and those are skipped.
        ChatMessageCell newest = (ChatMessageCell) list.getLayoutManager().findViewByPosition(0);
        assertEquals(dialogId, newest.getMessageObject().getDialogId());
        int newestId = newest.getMessageObject().getId();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View older = list.getLayoutManager().findViewByPosition(i);
            if (older != null) {
                assertTrue(((ChatMessageCell) older).getMessageObject().getId() < newestId);
            }
        }
    }

    /** A forum topic lists its own messages though the chat's 50 newest are of another topic. */
    @Test
    public void topicShowsItsMessagesBehindAnotherTopicsNewest() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        // Chat 2002 must be loaded before an input peer or input channel can be built for it.
        waitFor(() -> controller.getChat(2002L) != null);
        TLRPC.TL_messages_forwardMessages forward = new TLRPC.TL_messages_forwardMessages();
        // The chat forwards into itself, into the topic whose top message is 4, sending message 6
        // fifty times with random ids 1 to 50, one distinct id per copy. This makes the chat's 50
        // newest messages belong to another topic than topic 1.
        forward.from_peer = forward.to_peer = controller.getInputPeer(-2002);
        forward.top_msg_id = 4;
        for (int i = 0; i < 50; i++) {
            forward.id.add(6);
            forward.random_id.add((long) i + 1);
        }
        TLRPC.Updates posted = ScreenTests.rpc(forward);
        try {
            Bundle args = new Bundle();
            args.putLong("chat_id", 2002);
            args.putLong("topic_id", 1);
            ChatFragment topic = new ChatFragment(args);
            assertTrue(activity.presentFragment(topic));
            RecyclerView list = findList(topic.fragmentView);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            // Topic 1 is expected to list exactly its three messages even though 50 newer ones
            // belong to another topic.
            assertEquals(3, list.getAdapter().getItemCount());
        } finally {
            // Runs even when an assertion fails, so later tests see the chat unchanged. Each
            // forwarded copy comes back as a TL_updateMessageID, and those ids are the ones
            // deleted.
            TLRPC.TL_channels_deleteMessages delete = new TLRPC.TL_channels_deleteMessages();
            delete.channel = controller.getInputChannel(2002);
            for (TLRPC.Update update : posted.updates) {
                if (update instanceof TLRPC.TL_updateMessageID) {
                    delete.id.add(((TLRPC.TL_updateMessageID) update).id);
                }
            }
            ScreenTests.rpc(delete);
        }
    }
}
