/*
 * Builds the editors for inline keyboard buttons of three kinds: open a URL, copy text, or open a
 * user profile. It has two parallel paths. The ButtonState path passes text entry to the state's
 * own showTextInput UI. The ButtonTarget path builds alert dialogs with a button-text field and a
 * value field. Each entry point first reads the current type; if there is one, it opens that
 * type's editor at once and returns null instead of a menu. Once input is confirmed, each editor
 * creates a new TL type object and passes it to setType. The user-profile editors get their user
 * id from a DialogsActivity picker.
 */
package org.telegram.ui.instantview;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.ActionBar.ThemedAlertDialog;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.DialogSelection;
import org.telegram.ui.DialogsActivity;

/**
 * Every member is static, so the class is used without instances.
 */
public abstract class InlineButtonActions {

    /**
     * Passes false for blocksTapToolbarMode. In that mode the picker is pushed as a full fragment,
     * dialogs use ThemedAlertBuilder, and showTextInput gets true as its fifth argument.
     */
    public static ItemOptions buildButtonMenu(ItemOptions options, BaseFragment parentFragment, Context context,
                                              Theme.ResourcesProvider resourcesProvider, InlineButtonHost.ButtonState state) {
        return buildButtonMenu(options, parentFragment, context, resourcesProvider, state, false);
    }

    public static ItemOptions buildButtonMenu(ItemOptions options, BaseFragment parentFragment, Context context,
                                              Theme.ResourcesProvider resourcesProvider, InlineButtonHost.ButtonState state,
                                              boolean blocksTapToolbarMode) {
        // A null result means no menu should be shown. When the button already has a type, the
        // matching editor opens directly. For example, an existing URL button goes straight to the
        // URL input, prefilled with its url.
        TL_keyboard.InlineButtonType existingType = state.getType();
        if (existingType != null) {
            dispatchInlineButton(parentFragment, state, existingType, blocksTapToolbarMode);
            return null;
        }
        // The three items always appear in this order. Each lambda runs only when its item is
        // picked, so no input UI or picker is created just by opening the menu.
        options
                .add(R.drawable.msg_edit, LocaleController.getString(R.string.EditLink), () -> showUrlInput(state, blocksTapToolbarMode))
                .add(R.drawable.msg_copy, LocaleController.getString(R.string.CopyText), () -> showCopyTextInput(state, blocksTapToolbarMode))
                .add(R.drawable.msg_openprofile, LocaleController.getString(R.string.PickUser), () -> showUserPicker(parentFragment, state, blocksTapToolbarMode));
        return options.build();
    }

    /**
     * Same false default as buildButtonMenu, but for the ButtonTarget dialog path.
     */
    public static ItemOptions buildTextButtonMenu(ItemOptions options, BaseFragment parentFragment, Context context, Theme.ResourcesProvider resourcesProvider, InlineButtonHost.ButtonTarget target) {
        return buildTextButtonMenu(options, parentFragment, context, resourcesProvider, target, false);
    }

    public static ItemOptions buildTextButtonMenu(ItemOptions options, BaseFragment parentFragment, Context context,
                                                  Theme.ResourcesProvider resourcesProvider, InlineButtonHost.ButtonTarget target,
                                                  boolean blocksTapToolbarMode) {
        // Same contract as buildButtonMenu: if a type is present, the caller gets null and a
        // dialog for that type opens instead.
        TL_keyboard.InlineButtonType existingType = target.getType();
        if (existingType != null) {
            dispatchInlineButton(parentFragment, context, resourcesProvider, target, existingType, blocksTapToolbarMode);
            return null;
        }
        options
                .add(R.drawable.msg_edit, LocaleController.getString(R.string.EditLink), () -> showUrlDialog(context, resourcesProvider, target, blocksTapToolbarMode))
                .add(R.drawable.msg_copy, LocaleController.getString(R.string.CopyText), () -> showCopyTextDialog(context, resourcesProvider, target, blocksTapToolbarMode))
                .add(R.drawable.msg_openprofile, LocaleController.getString(R.string.PickUser), () -> showUserProfileDialog(parentFragment, context, resourcesProvider, target, blocksTapToolbarMode));
        return options.build();
    }

    /**
     * Chooses the editor by the runtime class of the type. A type that is none of these three
     * kinds matches no branch, so nothing opens, and the caller has still received null.
     */
    private static void dispatchInlineButton(BaseFragment parentFragment, InlineButtonHost.ButtonState state,
                                             TL_keyboard.InlineButtonType existingType, boolean blocksTapToolbarMode) {
        if (existingType instanceof TL_keyboard.TL_inlineButtonTypeUrl) {
            showUrlInput(state, blocksTapToolbarMode);
        } else if (existingType instanceof TL_keyboard.TL_inlineButtonTypeCopy) {
            showCopyTextInput(state, blocksTapToolbarMode);
        } else if (existingType instanceof TL_keyboard.TL_inlineButtonTypeUserProfile) {
            showUserPicker(parentFragment, state, blocksTapToolbarMode);
        }
    }

    private static void dispatchInlineButton(BaseFragment parentFragment, Context context,
                                             Theme.ResourcesProvider resourcesProvider, InlineButtonHost.ButtonTarget target,
                                             TL_keyboard.InlineButtonType existingType, boolean blocksTapToolbarMode) {
        if (existingType instanceof TL_keyboard.TL_inlineButtonTypeUrl) {
            showUrlDialog(context, resourcesProvider, target, blocksTapToolbarMode);
        } else if (existingType instanceof TL_keyboard.TL_inlineButtonTypeCopy) {
            showCopyTextDialog(context, resourcesProvider, target, blocksTapToolbarMode);
        } else if (existingType instanceof TL_keyboard.TL_inlineButtonTypeUserProfile) {
            showUserProfileDialog(parentFragment, context, resourcesProvider, target, blocksTapToolbarMode);
        }
    }

    /**
     * The title follows target.isEditing(), while the prefill follows the current type. So an
     * editing target whose type is a URL shows the Edit title with an empty copy field.
     */
    private static void showCopyTextDialog(Context context, Theme.ResourcesProvider resourcesProvider,
                                           InlineButtonHost.ButtonTarget target, boolean blocksTapToolbarMode) {
        boolean updating = target.isEditing();
        TL_keyboard.InlineButtonType existingType = target.getType();
        String initialCopyText = existingType instanceof TL_keyboard.TL_inlineButtonTypeCopy ?
                ((TL_keyboard.TL_inlineButtonTypeCopy) existingType).copy_text : "";
        showTextInputDialog(context, resourcesProvider, target, blocksTapToolbarMode,
                LocaleController.getString(updating ? R.string.EditCopyButton : R.string.AddCopyButton),
                LocaleController.getString(R.string.CopyTextHint),
                initialCopyText,
                (buttonText, copyText) -> {
                    // A new Copy object is built on each confirm rather than changing the existing
                    // one. setType receives the already-trimmed button text and value.
                    TL_keyboard.TL_inlineButtonTypeCopy inlineButtonTypeCopy = new TL_keyboard.TL_inlineButtonTypeCopy();
                    inlineButtonTypeCopy.copy_text = copyText;
                    target.setType(buttonText, inlineButtonTypeCopy);
                });
    }

    private static void showUrlDialog(Context context, Theme.ResourcesProvider resourcesProvider,
                                      InlineButtonHost.ButtonTarget target, boolean blocksTapToolbarMode) {
        boolean updating = target.isEditing();
        TL_keyboard.InlineButtonType existingType = target.getType();
        String initialUrl = existingType instanceof TL_keyboard.TL_inlineButtonTypeUrl ?
                ((TL_keyboard.TL_inlineButtonTypeUrl) existingType).url : "http://";
        showTextInputDialog(context, resourcesProvider, target, blocksTapToolbarMode,
                LocaleController.getString(updating ? R.string.EditUrlButton : R.string.AddUrlButton),
                LocaleController.getString(R.string.UrlHint),
                initialUrl,
                (buttonText, url) -> {
                    TL_keyboard.TL_inlineButtonTypeUrl inlineButtonTypeUrl = new TL_keyboard.TL_inlineButtonTypeUrl();
                    inlineButtonTypeUrl.url = url;
                    target.setType(buttonText, inlineButtonTypeUrl);
                });
    }

    /**
     * Shows only a button-text field; the user itself comes from the picker. For a new button,
     * Done opens the picker. When editing, Done renames the button and keeps the stored user,
     * Apply opens the picker again, and the button registered with id -4 removes the button.
     */
    private static void showUserProfileDialog(BaseFragment parentFragment, Context context,
                                              Theme.ResourcesProvider resourcesProvider, InlineButtonHost.ButtonTarget target,
                                              boolean blocksTapToolbarMode) {
        boolean updating = target.isEditing();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
        EditTextBoldCursor textView = createInputCursor(context, resourcesProvider, LocaleController.getString(R.string.TextHint), target.getText());
        linearLayout.addView(textView, LayoutHelper.createLinear(-1, 64));
        // The title is read when this runs, before the picker opens. An empty trimmed title
        // returns early, and the picker is not opened.
        Runnable confirmUserSelection = () -> {
            String title = textView.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                return;
            }
            // setType runs only if the picker later delivers a user. If the picker is closed
            // without a choice, the target is left unchanged.
            openUserPicker(parentFragment, blocksTapToolbarMode, userId -> {
                TL_keyboard.TL_inlineButtonTypeUserProfile type = new TL_keyboard.TL_inlineButtonTypeUserProfile();
                type.user_id = userId;
                target.setType(title, type);
            });
        };
        AlertDialog.Builder builder = createDialogBuilder(context, resourcesProvider, blocksTapToolbarMode);
        builder.setTitle(updating ? LocaleController.getString(R.string.EditUserButton) : LocaleController.getString(R.string.AddUserButton))
                .setView(linearLayout)
                .setPositiveButton(LocaleController.getString(R.string.Done), (dialogInterface, i) -> {
                    // When editing, Done reuses target.getUserId(). If that id is zero or
                    // negative, or the title is empty, nothing is written.
                    if (updating) {
                        String title = textView.getText().toString().trim();
                        if (!TextUtils.isEmpty(title) && target.getUserId() > 0) {
                            TL_keyboard.TL_inlineButtonTypeUserProfile type = new TL_keyboard.TL_inlineButtonTypeUserProfile();
                            type.user_id = target.getUserId();
                            target.setType(title, type);
                        }
                    } else {
                        confirmUserSelection.run();
                    }
                });
        if (updating) {
            builder.setNegativeButton(LocaleController.getString(R.string.Apply), (dialogInterface, i) -> confirmUserSelection.run())
                    .setButton(-4, LocaleController.getString(R.string.Remove), (dialogInterface, i) -> target.remove())
                    .setNeutralButton(LocaleController.getString(R.string.Cancel), null);
        } else {
            builder.setNeutralButton(LocaleController.getString(R.string.Cancel), null);
        }
        // Passes -4 so showInputDialog recolours the Remove button registered with setButton(-4,
        // ...). Passing 0 skips recolouring.
        showInputDialog(builder, textView, updating ? -4 : 0, resourcesProvider);
    }

    /**
     * Once the dialog is shown, it focuses the field, opens the keyboard and selects all the text,
     * so typing replaces the prefill. The button lookup happens right after showDelayed. The
     * instanceof test also fails on null, so a missing button is skipped.
     */
    private static AlertDialog showInputDialog(AlertDialog.Builder builder, EditTextBoldCursor editText, int neutralButtonType, Theme.ResourcesProvider resourcesProvider) {
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface -> {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
            editText.setSelection(0, editText.length());
        });
        alertDialog.showDelayed(250L);
        if (neutralButtonType != 0 && alertDialog.getButton(neutralButtonType) instanceof TextView) {
            ThemeColorHelper.setTextColorWith((TextView) alertDialog.getButton(neutralButtonType), Theme.key_dialogButton, resourcesProvider);
        }
        return alertDialog;
    }

    /**
     * A null text becomes an empty string. The field is single-line at 18dp, and its hint is drawn
     * as a header above the text.
     */
    private static EditTextBoldCursor createInputCursor(Context context, Theme.ResourcesProvider resourcesProvider, String hint, String text) {
        EditTextBoldCursor textView = new EditTextBoldCursor(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        ThemeColorHelper.setTextColorWith(textView, Theme.key_dialogText, resourcesProvider);
        textView.setHintText(hint);
        ThemeColorHelper.setCursorHintColorWith(textView, Theme.key_dialogHint, resourcesProvider);
        ThemeColorHelper.setCursorHeaderHintColorWith(textView, Theme.key_dialogHeaderHint, resourcesProvider);
        textView.setSingleLine(true);
        textView.setFocusable(true);
        textView.setTransformHintToHeaderOnFocus(false);
        textView.setTransformHintToHeader(true);
        textView.setText(text != null ? text : "");
        ThemeColorHelper.setCursorLineColorsWith(textView, Theme.key_inputLine, Theme.key_inputLineActive, Theme.key_textRed, resourcesProvider);
        // The keyboard action shows "next" rather than "done". Confirming still depends on the
        // dialog's positive button.
        textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        textView.setBackgroundDrawable(null);
        textView.setPadding(0, 0, 0, 0);
        ThemeColorHelper.setHighlightColorWith(textView, Theme.key_selectionHighlight, resourcesProvider);
        ThemeColorHelper.setCursorHandlesColorWith(textView, Theme.key_accent, resourcesProvider);
        return textView;
    }

    /**
     * When blocksTapToolbarMode is true, the plain AlertDialog.Builder is used; otherwise the
     * themed builder is used.
     */
    private static AlertDialog.Builder createDialogBuilder(Context context, Theme.ResourcesProvider resourcesProvider, boolean blocksTapToolbarMode) {
        return blocksTapToolbarMode ?
                new AlertDialog.Builder(context, resourcesProvider) :
                new ThemedAlertDialog.ThemedAlertBuilder(context, resourcesProvider);
    }

    /**
     * Unlike the dialog path, "updating" here depends only on whether the current type is a URL.
     * The type and prefill are read before prepare() runs. The fourth showTextInput argument is
     * true here and false for copy text.
     */
    private static void showUrlInput(InlineButtonHost.ButtonState state, boolean blocksTapToolbarMode) {
        TL_keyboard.InlineButtonType existingType = state.getType();
        boolean updating = existingType instanceof TL_keyboard.TL_inlineButtonTypeUrl;
        String initialEditable = updating ?
                ((TL_keyboard.TL_inlineButtonTypeUrl) existingType).url : "http://";
        state.prepare();
        state.showTextInput(LocaleController.getString(updating ? R.string.EditUrlButton : R.string.AddUrlButton),
                LocaleController.getString(R.string.UrlHint), initialEditable, true, !blocksTapToolbarMode, url -> {
                    // Empty input is ignored. The state keeps whatever prepare() left, and no type
                    // is set.
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    TL_keyboard.TL_inlineButtonTypeUrl newType = new TL_keyboard.TL_inlineButtonTypeUrl();
                    newType.url = url;
                    state.setType(newType);
                });
    }

    private static void showCopyTextInput(InlineButtonHost.ButtonState state, boolean blocksTapToolbarMode) {
        TL_keyboard.InlineButtonType existingType = state.getType();
        boolean updating = existingType instanceof TL_keyboard.TL_inlineButtonTypeCopy;
        String initialEditable = updating ?
                ((TL_keyboard.TL_inlineButtonTypeCopy) existingType).copy_text : state.getText();
        state.prepare();
        state.showTextInput(LocaleController.getString(updating ? R.string.EditCopyButton : R.string.AddCopyButton),
                LocaleController.getString(R.string.CopyTextHint),
                initialEditable, false, !blocksTapToolbarMode, copyText -> {
                    if (TextUtils.isEmpty(copyText)) {
                        return;
                    }
                    TL_keyboard.TL_inlineButtonTypeCopy newType = new TL_keyboard.TL_inlineButtonTypeCopy();
                    newType.copy_text = copyText;
                    state.setType(newType);
                });
    }

    /**
     * state.remove() runs first. This holds even if openUserPicker returns early for a null
     * fragment, or the picker is closed without a choice.
     */
    private static void showUserPicker(BaseFragment parentFragment, InlineButtonHost.ButtonState state, boolean blocksTapToolbarMode) {
        state.remove();
        openUserPicker(parentFragment, blocksTapToolbarMode, userId -> {
            TL_keyboard.TL_inlineButtonTypeUserProfile type = new TL_keyboard.TL_inlineButtonTypeUserProfile();
            type.user_id = userId;
            state.setType(type);
        });
    }

    /**
     * Builds a two-field dialog: the button text on top and the type-specific value below. Done
     * trims both fields. If either is empty, the dialog closes without calling the callback, so
     * setType is never reached.
     */
    private static void showTextInputDialog(Context context, Theme.ResourcesProvider resourcesProvider,
                                            InlineButtonHost.ButtonTarget target, boolean blocksTapToolbarMode,
                                            String title, String secondaryHint, String secondaryText,
                                            TextPairCallback callback) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);

        EditTextBoldCursor buttonTextView = createInputCursor(context, resourcesProvider,
                LocaleController.getString(R.string.TextHint), target.getText());
        EditTextBoldCursor secondaryTextView = createInputCursor(context, resourcesProvider,
                secondaryHint, secondaryText);

        linearLayout.addView(buttonTextView, LayoutHelper.createLinear(-1, 64));
        linearLayout.addView(secondaryTextView, LayoutHelper.createLinear(-1, 64));

        AlertDialog.Builder builder = createDialogBuilder(context, resourcesProvider, blocksTapToolbarMode);
        builder.setTitle(title)
                .setView(linearLayout)
                .setPositiveButton(LocaleController.getString(R.string.Done), (dialogInterface, i) -> {
                    String buttonText = buttonTextView.getText().toString().trim();
                    String mainText = secondaryTextView.getText().toString().trim();
                    if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(mainText)) {
                        return;
                    }
                    callback.accept(buttonText, mainText);
                });
        addDialogButtons(builder, target);
        // Focus goes to the button-text field when it is empty; otherwise it goes to the value
        // field. For example, an existing button named Docs opens with its URL selected, ready to
        // overwrite. While editing, -2 is passed, and addDialogButtons has added the Remove
        // button.
        showInputDialog(builder, TextUtils.isEmpty(buttonTextView.getText()) ? buttonTextView : secondaryTextView,
                target.isEditing() ? -2 : 0, resourcesProvider);
    }

    /**
     * A null fragment means no picker and no callback. The bundle opens the dialogs list in
     * select-only mode, without checking write permission.
     */
    private static void openUserPicker(BaseFragment parentFragment, boolean blocksTapToolbarMode, UserPickCallback callback) {
        if (parentFragment == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("onlySelect", true);
        bundle.putBoolean("checkCanWrite", false);
        bundle.putInt("dialogsType", 4);

        DialogsActivity dialogsActivity = new DialogsActivity(bundle);
        dialogsActivity.setDelegate(new DelegatingCallback(callback));

        // If blocksTapToolbarMode is true, the picker opens as a dimmed, non-full-screen sheet
        // over the parent. Otherwise it is pushed as a normal fragment.
        if (blocksTapToolbarMode) {
            BaseFragment.SheetParams sheetParams = new BaseFragment.SheetParams();
            sheetParams.dimmed = true;
            sheetParams.fullScreen = false;
            parentFragment.showAsSheet(dialogsActivity, sheetParams);
        } else {
            parentFragment.presentFragment(dialogsActivity);
        }
    }

    /**
     * Only the first selected entry is read, and it is cast to MessagesStorage.TopicKey. For
     * example, a first dialogId of 12345 calls the callback with 12345, closes the picker and
     * returns true. A dialogId of -100, or an empty list, returns false, and the picker stays
     * open.
     */
    public static boolean onUserSelected(UserPickCallback callback, DialogsActivity fragment, ArrayList list, CharSequence text,
                                         boolean param, boolean notify, int scheduleDate, int id, DialogSelection topic) {
        if (list == null || list.isEmpty() || ((MessagesStorage.TopicKey) list.get(0)).dialogId <= 0) {
            return false;
        }

        callback.run(((MessagesStorage.TopicKey) list.get(0)).dialogId);
        fragment.finishFragment();
        return true;
    }

    /**
     * Receives the positive dialog id taken from the picker's first selection.
     */
    interface UserPickCallback {
        void run(long userId);
    }

    /**
     * Receives the trimmed button text and value; both are non-empty when called from
     * showTextInputDialog.
     */
    private interface TextPairCallback {
        void accept(String title, String value);
    }

    /**
     * Adds the secondary buttons; the caller has already set the positive Done button. When
     * editing, Remove uses the negative slot and Cancel the neutral one. For a new button, only
     * Cancel is added.
     */
    private static void addDialogButtons(AlertDialog.Builder builder, InlineButtonHost.ButtonTarget target) {
        if (target.isEditing()) {
            builder.setNegativeButton(LocaleController.getString(R.string.Remove), (dialogInterface, i) -> target.remove())
                    .setNeutralButton(LocaleController.getString(R.string.Cancel), null);
        } else {
            builder.setNeutralButton(LocaleController.getString(R.string.Cancel), null);
        }
    }
}
