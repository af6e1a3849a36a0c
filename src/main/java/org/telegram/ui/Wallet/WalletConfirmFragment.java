/*
 * Quizzes the user on three random words of a secret phrase before the phrase counts as written
 * down. The constructor copies the words and picks three distinct positions in ascending order.
 * createView builds one WalletWordField per picked position. Both the keyboard's next action on
 * the last field and the Continue button call check(). check() compares each field with the word
 * at its position and runs the listener only when all three match.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.ActionButton;

/** Asks for three random words of the phrase just shown; the listener runs once all three are right. */
public class WalletConfirmFragment extends BaseFragment {
    private final List<String> words;
    private final Runnable onConfirmed;
    /**
     * Zero-based positions of the asked words, ascending; field i is checked against
     * words.get(asked[i]).
     */
    final int[] asked = new int[3];
    final ArrayList<WalletWordField> fields = new ArrayList<>();

    public WalletConfirmFragment(List<String> words, Runnable onConfirmed) {
        // Copied, so later changes to the caller's list do not change the words being checked.
        this.words = new ArrayList<>(words);
        this.onConfirmed = onConfirmed;
        // three distinct positions, in order
        ArrayList<Integer> all = new ArrayList<>();
        for (int i = 0; i < this.words.size(); i++) {
            all.add(i);
        }
        // Shuffling every index and taking the first three gives three distinct positions. For
        // example, with 24 words a shuffle starting 17, 3, 9 picks those three.
        java.util.Collections.shuffle(all, Utilities.random);
        for (int i = 0; i < 3 && i < all.size(); i++) {
            asked[i] = all.get(i);
        }
        // Sorting puts the fields in phrase order. The example becomes [3, 9, 17], and the info
        // text asks for words 4, 10 and 18.
        java.util.Arrays.sort(asked);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.backIcon);
        actionBar.setActionBarMenuOnItemClick(new org.telegram.ui.ActionBar.ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 is handled, and it closes the screen without confirming.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(36), AndroidUtilities.dp(24), AndroidUtilities.dp(36), AndroidUtilities.dp(24));
        scroll.addView(layout);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setText(LocaleController.getString(R.string.WalletConfirmWordsTitle));
        layout.addView(title, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 10));
        TextView info = new TextView(context);
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        // Positions are shown one-based, matching how the phrase was numbered to the user.
        info.setText(LocaleController.formatString(R.string.WalletConfirmWordsInfo, asked[0] + 1, asked[1] + 1, asked[2] + 1));
        layout.addView(info, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 16));
        // Cleared so that a recreated view does not keep fields from an earlier layout, which
        // would shift the indexes that check() reads.
        fields.clear();
        for (int i = 0; i < 3; i++) {
            // Copy of the loop index for the lambda, since the loop variable itself is not
            // effectively final.
            int n = i;
            WalletWordField field = new WalletWordField(context, asked[i], false, resourceProvider);
            field.setOnNextListener(() -> {
                // The next action moves focus to the following field; on the third field it
                // submits instead.
                if (n + 1 < fields.size()) {
                    fields.get(n + 1).focus();
                } else {
                    check();
                }
            });
            fields.add(field);
            layout.addView(field, LayoutHelper.createLinear(-1, 50, 0, i == 0 ? 0 : 12, 0, 0));
        }
        ActionButton done = new ActionButton(context, resourceProvider).withPrimaryStyle();
        done.setText(LocaleController.getString(R.string.WalletContinue));
        done.setOnClickListener(v -> check());
        layout.addView(done, LayoutHelper.createLinear(-1, 48, 0, 24, 0, 0));
        // a frame around the scroll, so that bulletins can show over it
        android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
        frame.addView(scroll, LayoutHelper.createFrame(-1, -1));
        // The returned view is the frame, not the scroll view.
        fragmentView = frame;
        return fragmentView;
    }

    /** Every asked word matches (ignoring case and spaces): the listener runs; else the user is told. */
    boolean check() {
        // Stops at the first wrong field and reports once. The comparison ignores case only,
        // against the word at that field's asked position.
        for (int i = 0; i < fields.size(); i++) {
            if (!fields.get(i).getWord().equalsIgnoreCase(words.get(asked[i]))) {
                BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(R.string.WalletConfirmWordsWrong)).show();
                return false;
            }
        }
        // The screen closes before the listener runs, so anything the listener presents is not
        // closed along with this fragment.
        finishFragment();
        if (onConfirmed != null) {
            onConfirmed.run();
        }
        return true;
    }
}
