/*
 * Builds a rounded dialog in onCreate showing a user's row, an optional grey line naming the chat
 * they came from, and a full-width open button. Both chat and onOpen may be null and are skipped
 * when absent. The button dismisses the dialog first, then runs onOpen if one was given.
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
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Previews a member (user) met through chat before opening them: their row, the chat's title,
 * and an open button that runs onOpen.
 */
public class LinkPreviewDialog extends Dialog {

    /**
     * May be null, in which case the line naming the chat is left out.
     */
    private final TLRPC.Chat chat;
    private final TLRPC.User user;
    /**
     * May be null; the button then only dismisses the dialog.
     */
    private final Runnable onOpen;

    public LinkPreviewDialog(Context context, TLRPC.Chat chat, TLRPC.User user, Runnable onOpen) {
        super(context);
        this.chat = chat;
        this.user = user;
        this.onOpen = onOpen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_dialogBackground, null)));

        GroupCell cell = new GroupCell(context, null);
        cell.setData(user, null, null, null, false, false);
        layout.addView(cell, LayoutHelper.createLinear(-1, -2, 0, 8, 0, 0));

        if (chat != null) {
            TextView from = new TextView(context);
            from.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            from.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, null));
            from.setText(LocaleController.formatString(R.string.LinkPreviewFrom, chat.title));
            layout.addView(from, LayoutHelper.createLinear(-1, -2, 24, 4, 24, 0));
        }

        TextView open = new TextView(context);
        open.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        open.setTypeface(AndroidUtilities.bold());
        open.setGravity(Gravity.CENTER);
        // White text on the theme's button colour inside an 8dp rounded background.
        open.setTextColor(0xffffffff);
        open.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_buttonBackground, null)));
        open.setText(LocaleController.getString(R.string.LinkPreviewOpen));
        open.setOnClickListener(v -> {
            // Dismissing first means anything onOpen presents is not covered by this dialog.
            dismiss();
            if (onOpen != null) {
                onOpen.run();
            }
        });
        layout.addView(open, LayoutHelper.createLinear(-1, 44, 16, 16, 16, 16));

        setContentView(layout);
        // A transparent window background keeps the layout's rounded corners visible.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }
}
