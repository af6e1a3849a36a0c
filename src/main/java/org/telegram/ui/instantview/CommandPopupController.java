/*
 * Shows a popup list of commands parsed from a command string beside an owner's edit text, and
 * passes the tapped item back to that owner. show() parses the string and then does one of three
 * things: it leaves an identical open popup alone, refills the open popup in place, or dismisses
 * it and builds a new one through showPopup and fillContainer. The fields popup, container, items,
 * anchor and commandOwner hold the state that these steps share. setCommandOwner turns the command
 * background on for the current owner and off for the previous one. That state is cleared by
 * dismiss() or by the popup's own dismiss listener.
 */
package org.telegram.ui.instantview;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CommandPopup;
import org.telegram.ui.Components.LayoutHelper;

public class CommandPopupController {

    /**
     * Supplies the popup for a given anchor view; showPopup passes the owner's edit text.
     */
    public interface PopupProvider {
        CommandPopup createPopup(View anchorView);
    }

    private final PopupProvider popupProvider;
    private final Theme.ResourcesProvider theme;

    private CommandPopup popup;
    private LinearLayout container;
    /**
     * The last parsed command list, compared with equals in show() so an unchanged list causes no
     * rebuild.
     */
    private ArrayList<CommandItem> items;
    /**
     * The owner the current popup was opened for, used to decide whether an open popup can be
     * reused.
     */
    private CommandOwner anchor;
    /**
     * The owner whose command background is on; change it only through setCommandOwner so the
     * background flags stay in step.
     */
    private CommandOwner commandOwner;

    public CommandPopupController(PopupProvider popupProvider, Theme.ResourcesProvider theme) {
        this.popupProvider = popupProvider;
        this.theme = theme;
    }

    // --------------------------------------------------------------------------------------------
    // Resetting & cleanup
    // --------------------------------------------------------------------------------------------

    private void reset() {
        // Runs as the popup's dismiss listener, so it only drops references and does not call
        // dismiss on the popup again.
        popup = null;
        container = null;
        items = null;
        anchor = null;

        setCommandOwner(null);
    }

    // --------------------------------------------------------------------------------------------
    // Building & placing content
    // --------------------------------------------------------------------------------------------

    private void selectItem(CommandOwner owner, CommandItem item, View view) {
        // Dismissing first turns off the owner's command background and clears the popup state
        // before the owner handles the chosen item.
        dismiss();
        owner.selectCommand(item);
    }

    private void fillContainer(CommandOwner owner, ArrayList<CommandItem> items) {
        // Does nothing once dismiss or reset has cleared the container.
        if (container == null) return;

        // Clearing first lets a refill with a new list replace the rows rather than append to
        // them.
        container.removeAllViews();

        for (final CommandItem item : items) {
            final View view = new CommandItem.ItemView(owner.getContext(), item, theme);
            view.setPadding(dp(8), 0, dp(12), 0);
            view.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, theme), 0, 0));
            view.setOnClickListener(v -> selectItem(owner, item, v));

            // Each row spans the full width and is 48dp tall.
            container.addView(view, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.MATCH_PARENT, 48
            ));
        }
    }

    private void setCommandOwner(CommandOwner owner) {
        final CommandOwner previous = this.commandOwner;
        // Acts only on a change, switching the old owner's background off before the new one's
        // goes on.
        if (previous != owner) {
            if (previous != null) previous.setShowCommandBackground(false);
            this.commandOwner = owner;
            if (owner != null) owner.setShowCommandBackground(true);
        }
    }

    private void showPopup(CommandOwner owner, ArrayList<CommandItem> items) {
        final LinearLayout container = new LinearLayout(owner.getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        this.container = container;
        fillContainer(owner, items);

        final CommandPopup popup = popupProvider.createPopup(owner.getEditText())
            .asPopup()
            .setTopPadding(0)
            .setFullWidth(false);
        // The content is 220dp wide, and the next line caps the height at 240dp, so six 48dp rows
        // (288dp) exceed the cap.
        popup.setContent(this.container, LayoutHelper.createLinear(220, ViewGroup.LayoutParams.WRAP_CONTENT));
        popup.setMaxHeight(dp(240));
        popup.setGravity(Gravity.LEFT);
        popup.setOffset(-dp(12), 0);
        // Clears the controller state whenever the popup closes, including closes the controller
        // did not start.
        popup.setOnDismissListener(this::reset);
        popup.show();
        popup.animateIn();

        this.popup = popup;
    }

    // --------------------------------------------------------------------------------------------
    // High-level API
    // --------------------------------------------------------------------------------------------

    public void dismiss() {
        setCommandOwner(null);

        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        container = null;
        items = null;
        anchor = null;
    }

    public void show(CommandOwner owner, String command) {
        // A null command, or one that parses to no items, closes any open popup.
        if (command == null) {
            dismiss();
            return;
        }
        final ArrayList<CommandItem> commands = CommandItem.parse(command);
        if (commands.isEmpty()) {
            dismiss();
            return;
        }

        setCommandOwner(owner);
        // The same owner with an equal list and a visible popup needs no work.
        if (anchor == owner && commands.equals(items) && popup != null && popup.isShowing())
            return;

        // The same owner with a changed list reuses the visible popup, refilling its rows and
        // relaying it out.
        if (anchor == owner && popup != null && popup.isShowing() && container != null) {
            items = commands;
            fillContainer(owner, commands);
            popup.updateLayout();
            return;
        }

        dismiss();

        // The owner is set again because dismiss() just cleared it.
        setCommandOwner(owner);
        anchor = owner;
        items = commands;
        showPopup(owner, commands);
    }
}
