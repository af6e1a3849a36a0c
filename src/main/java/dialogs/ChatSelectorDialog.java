/*
 * Builds a confirmation dialog in onCreate that asks whether to link a chat to the dialog with id
 * dialogId, using the name looked up through the selected account's MessagesController. With src
 * it shows src's row and names both chats in the message; without src a different string names
 * only the target. A check cell toggles when clicked. The confirm button dismisses the dialog and
 * passes the check's current state to the callback. Cancel only dismisses, so the callback is not
 * run.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Asks whether to link a chat (src, or the chat of an invite link when src is null) to the
 * dialog dialogId. Confirming hands the state of the "enabled" check to the callback.
 */
public class ChatSelectorDialog extends Dialog {

    /**
     * May be null; this choice decides whether a chat row is shown and which message string is
     * used.
     */
    private final TLRPC.Chat src;
    /**
     * Positive ids are looked up as users; any other id is looked up as the chat −dialogId.
     */
    private final long dialogId;
    /**
     * Called without a null check, so it must be non-null.
     */
    private final Utilities.Callback<Boolean> callback;

    public ChatSelectorDialog(Context context, TLRPC.Chat src, long dialogId, Utilities.Callback<Boolean> callback) {
        super(context);
        this.src = src;
        this.dialogId = dialogId;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // The lookup uses the currently selected account, not an account passed in.
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        CharSequence target;
        // For example, dialogId −123 looks up chat 123, and 0 looks up chat 0.
        if (dialogId > 0) {
            TLRPC.User user = controller.getUser(dialogId);
            // An unknown peer gives an empty target, so formatString still receives its argument.
            target = user == null ? "" : UserObject.getUserName(user);
        } else {
            TLRPC.Chat chat = controller.getChat(-dialogId);
            target = chat == null ? "" : chat.title;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_dialogBackground, null)));

        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, null));
        title.setText(LocaleController.getString(R.string.LinkChatTitle));
        layout.addView(title, LayoutHelper.createLinear(-1, -2, 24, 20, 24, 8));

        if (src != null) {
            GroupCell cell = new GroupCell(context, null);
            cell.setData(src, null, null, null, false, false);
            layout.addView(cell, LayoutHelper.createLinear(-1, -2));
        }

        TextView message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        message.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, null));
        // The two strings take different arguments: the linked chat's title plus the target, or
        // the target alone.
        message.setText(src != null
                ? LocaleController.formatString(R.string.LinkChatText, src.title, target)
                : LocaleController.formatString(R.string.LinkInviteChatText, target));
        layout.addView(message, LayoutHelper.createLinear(-1, -2, 24, 8, 24, 4));

        CheckBoxCell enabled = new CheckBoxCell(context, 1, null);
        enabled.setTextAndCheck(LocaleController.getString(R.string.LinkChatEnabled), "", true, false);
        // Clicking anywhere on the cell flips the check with animation. Confirm reads the state at
        // the moment of its click.
        enabled.setOnClickListener(v -> enabled.setChecked(!enabled.isChecked(), true));
        layout.addView(enabled, LayoutHelper.createLinear(-1, -2, 0, 4, 0, 0));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        TextView cancel = createButton(context, R.string.LinkChatCancel);
        cancel.setOnClickListener(v -> dismiss());
        TextView confirm = createButton(context, R.string.LinkChatConfirm);
        confirm.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, so the callback can open other UI
            // without this dialog on top.
            dismiss();
            callback.run(enabled.isChecked());
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        layout.addView(buttons, LayoutHelper.createLinear(-1, -2, 8, 8, 8, 8));

        setContentView(layout);
        // A transparent window background lets the layout's 12dp rounded corners show instead of
        // the window's own frame.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Shared style for both buttons: bold 15dp blue text with padding, and no background of its
     * own.
     */
    private static TextView createButton(Context context, int textRes) {
        TextView button = new TextView(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, null));
        button.setText(LocaleController.getString(textRes));
        button.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        return button;
    }
}
