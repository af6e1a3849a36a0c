package org.telegram.ui.instantview;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A slash command of the page editor: typing "/" and a keyword turns the current block into a
 * block of another kind. The list is fixed; parse picks the commands a typed word names.
 */
public final class CommandItem {

    /** The keyword after the slash. */
    public final String command;
    public final int titleResId;

    private CommandItem(String command, int titleResId) {
        this.command = command;
        this.titleResId = titleResId;
    }

    private static final CommandItem[] ALL = {
            new CommandItem("heading", R.string.CommandHeading),
            new CommandItem("subheading", R.string.CommandSubheading),
            new CommandItem("list", R.string.CommandList),
            new CommandItem("numbered", R.string.CommandNumberedList),
            new CommandItem("quote", R.string.CommandQuote),
            new CommandItem("code", R.string.CommandCode),
            new CommandItem("details", R.string.CommandDetails),
            new CommandItem("table", R.string.CommandTable),
            new CommandItem("math", R.string.CommandMath),
            new CommandItem("map", R.string.CommandMap),
            new CommandItem("buttons", R.string.CommandButtons),
    };

    /**
     * The commands whose keyword starts with the word after the slash ("/" alone gives all), in
     * list order; empty when command is no slash word. The same items are returned each time, so
     * lists of them compare equal.
     */
    public static ArrayList<CommandItem> parse(String command) {
        ArrayList<CommandItem> result = new ArrayList<>();
        if (command == null || !command.startsWith("/")) {
            return result;
        }
        String query = command.substring(1).toLowerCase(Locale.ROOT);
        for (CommandItem item : ALL) {
            if (item.command.startsWith(query)) {
                result.add(item);
            }
        }
        return result;
    }

    /** One row of the popup: the command's name, with its "/keyword" on the right. */
    public static class ItemView extends FrameLayout {
        public ItemView(Context context, CommandItem item, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            TextView titleView = new TextView(context);
            titleView.setText(LocaleController.getString(item.titleResId));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setTextColor(Theme.getColor(Theme.key_menuItemText, resourcesProvider));
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 64, 0));
            TextView commandView = new TextView(context);
            commandView.setText("/" + item.command);
            commandView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            commandView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            commandView.setSingleLine(true);
            addView(commandView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }
    }
}
