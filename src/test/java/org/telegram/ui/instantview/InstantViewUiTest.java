/*
 * Drives the page editor's dialogs and popups on a started app and checks what they write back.
 * The button tests open the text-button menu for a ButtonSpan, pick an item, fill the dialog's
 * fields in view-tree order, and check the button's type after Done or Remove. The user-profile
 * case goes through the dialogs picker and polls until its list has loaded. The command test feeds
 * typed text to CommandPopupController and checks the popup's items, its reuse while open, its
 * closing, and the calls that reach the CommandOwner.
 */
package org.telegram.ui.instantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.CommandPopup;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The page editor's button dialogs (J29) and slash-command popup (J30) on the started app. */
@RunWith(RobolectricTestRunner.class)
public class InstantViewUiTest {

    private LaunchActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Lets the first fragment finish its startup work before a test uses it.
        idle(300);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first, parent before children, and returns the first match, so the order of children
     * decides which of several matches is found.
     */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()));
    }

    /**
     * The predicate always answers false, so the search visits every view and collects each
     * EditText in tree order; the dialogs here put the label field first.
     */
    static ArrayList<EditText> fields(AlertDialog dialog) {
        ArrayList<EditText> out = new ArrayList<>();
        find(dialog.getWindow().getDecorView(), v -> {
            if (v instanceof EditText) {
                out.add((EditText) v);
            }
            return false;
        });
        return out;
    }

    /** Opens the button menu of target and picks the item titled by textRes; returns the dialog it shows. */
    AlertDialog pick(BaseFragment fragment, ButtonSpan target, int textRes) {
        // Clicks the parent of the item's text view rather than the text view itself; the menu has
        // to be shown first, or there is nothing to click.
        ItemOptions options = InlineButtonActions.buildTextButtonMenu(ItemOptions.makeOptions(fragment, fragment.fragmentView), fragment, activity, null, target);
        assertNotNull(options);
        options.show();
        ((View) withText(activity.findViewById(android.R.id.content), LocaleController.getString(textRes)).getParent()).performClick();
        idle(300);
        // The dialog that the click opened is taken as the most recent one Robolectric saw.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // J29

    @Test
    public void buttonDialogsShowAndReturnTheirResult() throws Exception {
        BaseFragment fragment = LaunchActivity.getLastFragment();
        TL_iv.textButton button = new TL_iv.textButton();
        button.text = InstantViewTest.plain("Open");
        ButtonSpan target = new ButtonSpan(button);

        // A button without action: the menu offers the three kinds; the URL dialog sets one.
        AlertDialog dialog = pick(fragment, target, R.string.EditLink);
        ArrayList<EditText> fields = fields(dialog);
        assertEquals("Open", fields.get(0).getText().toString());
        assertEquals("http://", fields.get(1).getText().toString());
        fields.get(1).setText("https://example.org");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("https://example.org", ((TL_keyboard.TL_inlineButtonTypeUrl) button.type).url);

        // A button with an action opens its editor at once; Remove drops the action.
        assertNull(InlineButtonActions.buildTextButtonMenu(ItemOptions.makeOptions(fragment, fragment.fragmentView), fragment, activity, null, target));
        idle(300);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(edit.isShowing());
        assertEquals("https://example.org", fields(edit).get(1).getText().toString());
        // The negative button of the editor removes the action, leaving the type null.
        edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(button.type);

        // Copy text: an empty value changes nothing.
        dialog = pick(fragment, target, R.string.CopyText);
        fields(dialog).get(0).setText("Copy me");
        // Only the label was filled and the copy value stayed empty, so Done leaves the button
        // without a type.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(button.type);
        dialog = pick(fragment, target, R.string.CopyText);
        fields(dialog).get(0).setText("Copy me");
        fields(dialog).get(1).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("secret", ((TL_keyboard.TL_inlineButtonTypeCopy) button.type).copy_text);
        // The label typed in the dialog also becomes the span's text.
        assertEquals("Copy me", target.getText());

        // User: Done opens the user picker; the picked user becomes the action.
        button.type = null;
        dialog = pick(fragment, target, R.string.PickUser);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        DialogsActivity picker = (DialogsActivity) LaunchActivity.getLastFragment();
        // The picker loads its list in the background, so the loop advances the looper 50 ms and
        // sleeps 20 ms of real time until a dialog with a positive id appears, for at most ten
        // seconds.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        View cell;
        while ((cell = find(picker.fragmentView, v -> v instanceof DialogCell && ((DialogCell) v).getDialogId() > 0)) == null && System.nanoTime() < end) {
            idle(50);
            Thread.sleep(20);
        }
        assertNotNull(cell);
        // The picker is expected to list only dialogs with positive ids, with none whose id is
        // negative.
        assertNull(find(picker.fragmentView, v -> v instanceof DialogCell && ((DialogCell) v).getDialogId() < 0));
        cell.performClick();
        idle(500);
        assertEquals(((DialogCell) cell).getDialogId(), ((TL_keyboard.TL_inlineButtonTypeUserProfile) button.type).user_id);
        assertEquals(((DialogCell) cell).getDialogId(), target.getUserId());
        // Picking a user finishes the picker, so the editing fragment is back on top.
        assertTrue(picker.isFinished);
        assertSame(fragment, LaunchActivity.getLastFragment());
    }

    // J30

    @Test
    public void commandPopupShowsUnderTheEditText() {
        EditText field = new EditText(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(field, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        idle(100);
        boolean[] background = {false};
        ArrayList<CommandItem> picked = new ArrayList<>();
        CommandOwner owner = new CommandOwner() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public EditText getEditText() {
                return field;
            }

            @Override
            public void setShowCommandBackground(boolean show) {
                background[0] = show;
            }

            @Override
            public void selectCommand(CommandItem item) {
                picked.add(item);
            }
        };
        ArrayList<View> anchors = new ArrayList<>();
        // The factory records the anchor it is given and builds a plain CommandPopup, so the test
        // can check that the popup hangs under the EditText.
        CommandPopupController controller = new CommandPopupController(anchor -> {
            anchors.add(anchor);
            return new CommandPopup(anchor, null);
        }, null);

        controller.show(owner, "/m");
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        assertSame(field, anchors.get(0));
        assertTrue(background[0]);
        // "/m" matches /math and /map by prefix, but not /table.
        assertNotNull(withText(window.getContentView(), "/math"));
        assertNotNull(withText(window.getContentView(), "/map"));
        assertNull(withText(window.getContentView(), "/table"));

        // Typing on refills the open popup; picking an item closes it and reaches the owner.
        controller.show(owner, "/ta");
        // Showing while already open refills the same window instead of opening a new one.
        assertSame(window, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(withText(window.getContentView(), "/math"));
        ((View) withText(window.getContentView(), LocaleController.getString(R.string.CommandTable)).getParent()).performClick();
        assertEquals("table", picked.get(0).command);
        assertFalse(window.isShowing());
        assertFalse(background[0]);

        // The bare "/" opens a new window, since the pick closed the last one.
        controller.show(owner, "/");
        window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // A query that matches nothing closes the popup and turns the background off without
        // choosing anything, so the owner still has only the one pick.
        controller.show(owner, "/nothing");
        assertFalse(window.isShowing());
        assertFalse(background[0]);
        assertEquals(1, picked.size());
    }
}
