/*
 * Shows a secret phrase as two word columns and lets the user proceed to a confirmation screen.
 * Words arrive through setWords, which copies them and rebuilds the columns via refreshWords;
 * createView calls refreshWords too, so words may be set before or after the view exists. The
 * continue button is enabled only for 12 or 24 words, and openConfirmation repeats that check
 * before pushing WalletConfirmFragment with the same list. On confirmation this fragment leaves
 * the stack and then runs the finish listener. enableImportMode changes only the title and
 * subtitle, which are read once in createView, so it must be called before the view is built.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.ActionButton;

public class WalletWordsFragment extends BaseFragment {

    /**
     * Final and filled only by setWords, so its contents can change while the confirm fragment
     * holds a reference to it.
     */
    private final ArrayList<String> words = new ArrayList<>();
    private ScrollView scrollView;
    private ImageView iconView;
    private LinearLayout wordsLayout;
    private ActionButton continueButton;

    private Runnable onFinishListener;

    /**
     * Read only in createView, so a later change does not update the texts already shown.
     */
    private boolean importMode;

    @Override
    public View createView(Context context) {
        // The action bar is kept out of the layout; the icon added to rootLayout serves as the
        // back control instead.
        actionBar.setAddToContainer(false);
        actionBar.setOccupyStatusBar(false);

        FrameLayout rootLayout = new FrameLayout(context);
        ThemeColorHelper.setBackgroundColorWith(rootLayout, Theme.key_windowBackgroundWhite, resourceProvider);
        fragmentView = rootLayout;

        scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        // The 96dp top padding leaves room for the back icon above the content; onInsets
        // re-applies it with the top inset added, so both values must stay in step.
        scrollView.setPadding(0, AndroidUtilities.dp(96), 0, 0);
        rootLayout.addView(scrollView, LayoutHelper.createFrame(-1, -1));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(36), 0, AndroidUtilities.dp(36), AndroidUtilities.dp(24));
        content.setClipToPadding(false);
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        ThemeColorHelper.setImageTintWith(iconView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider, PorterDuff.Mode.SRC_IN);
        iconView.setImageResource(R.drawable.backIcon);
        ThemeColorHelper.setBackgroundDrawableSpecWith(iconView, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourceProvider), 3), null, ThemeColorHelper.colorSpec(Theme.key_listSelector), resourceProvider);
        iconView.setOnClickListener(this::onIconClicked);
        rootLayout.addView(iconView, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.LEFT, 4, 12, 0, 0));

        AvatarImageView headerView = new AvatarImageView(context);
        headerView.setAspectFit(true);
        headerView.getImageReceiver().setCurrentAccount(UserConfig.selectedAccount);
        MediaDataController.getInstance(UserConfig.selectedAccount).setPlaceholderImage(headerView, "RestrictedEmoji", "\uD83D\uDCDD", "100_100");
        headerView.getImageReceiver().setAutoRepeat(1);
        content.addView(headerView, LayoutHelper.createLinear(100, 100, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 12));

        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeColorHelper.setTextColorWith(titleView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        titleView.setText(LocaleController.getString(importMode ? R.string.WalletImportWordsTitle : R.string.WalletWordsTitle));
        content.addView(titleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 10));

        TextView subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeColorHelper.setTextColorWith(subtitleView, Theme.key_windowBackgroundWhiteGrayText, resourceProvider);
        subtitleView.setText(LocaleController.getString(importMode ? R.string.WalletImportWordsInfo : R.string.WalletWordsInfo));
        content.addView(subtitleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 8));

        wordsLayout = new LinearLayout(context);
        wordsLayout.setOrientation(LinearLayout.HORIZONTAL);
        wordsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(wordsLayout, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 4, 24, 4, 0));

        // The weight-1 spacer, with fillViewport on, pushes the button to the bottom when the
        // content is shorter than the screen.
        content.addView(new View(context), LayoutHelper.createLinear(-1, 0, 1f));

        continueButton = new ActionButton(context, resourceProvider);
        continueButton.withPrimaryStyle();
        continueButton.setText(LocaleController.getString(R.string.WalletWordsButton));
        continueButton.setOnClickListener(this::onContinueClicked);
        content.addView(continueButton, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        refreshWords();
        return fragmentView;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    private void onIconClicked(View clicked) {
        finishFragment();
    }

    private void onContinueClicked(View button) {
        openConfirmation();
    }

    protected void openConfirmation() {
        // The guard also covers callers that reach this method without the button, such as
        // subclasses; any other count does nothing.
        if (words.size() != 12 && words.size() != 24) return;
        BaseFragment fragment = new WalletConfirmFragment(words, this::onWordsConfirmed);
        fragment.setCurrentAccount(currentAccount);
        presentFragment(fragment);
    }

    private void onWordsConfirmed() {
        // Leaving the stack before the listener runs keeps the phrase screen from staying under
        // whatever the listener opens.
        removeSelfFromStack();
        if (onFinishListener != null) {
            onFinishListener.run();
        }
    }

    /**
     * Runnable will be called only if words are confirmed by the user
     */
    public WalletWordsFragment setOnFinishListener(Runnable runnable) {
        this.onFinishListener = runnable;
        return this;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        if (scrollView != null) {
            scrollView.setPadding(left, top + AndroidUtilities.dp(96), right, bottom);
        }
        if (iconView != null) {
            // The cast holds because iconView was added to the FrameLayout rootLayout in
            // createView.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
            layoutParams.leftMargin = left + AndroidUtilities.dp(4);
            layoutParams.topMargin = top + AndroidUtilities.dp(12);
            iconView.setLayoutParams(layoutParams);
        }
    }

    private void refreshWords() {
        // Before createView the layout is null, so setWords only stores the words and createView
        // builds the columns later.
        if (wordsLayout == null) return;
        wordsLayout.removeAllViews();

        Context context = wordsLayout.getContext();

        // Words are split into two columns, the first one taking the extra word
        int wordIndex = 0;
        // Rounding up gives the first column the odd word: 12 words give 6 and 6, 5 words give 3
        // and 2, and none gives 0 and 0.
        int words1 = (words.size() + 1) / 2;
        // Arguments evaluate left to right, so the fourth argument is the old wordIndex 0, and the
        // assignment then sets both the fifth argument and wordIndex to words1 for the second
        // column.
        View layout1 = WalletFragment.createWordColumn(context, resourceProvider, words, wordIndex, wordIndex = words1);
        wordsLayout.addView(layout1, LayoutHelper.createLinear(0, -2, 1f, Gravity.TOP));
        wordsLayout.addView(new View(context), LayoutHelper.createLinear(10, 0));
        View layout2 = WalletFragment.createWordColumn(context, resourceProvider, words, wordIndex, words.size());
        wordsLayout.addView(layout2, LayoutHelper.createLinear(0, -2, 1f, Gravity.TOP));

        if (continueButton != null) {
            // The null check allows for the refresh that runs during createView before any later
            // call.
            continueButton.setEnabled(words.size() == 12 || words.size() == 24);
        }
    }

    public WalletWordsFragment enableImportMode() {
        importMode = true;
        return this;
    }

    /**
     * A null or empty phrase leaves the list empty, so refreshWords draws empty columns and
     * disables the button.
     */
    public WalletWordsFragment setWords(WalletController.SecretPhrase words) {
        this.words.clear();
        if (words != null && !words.isEmpty()) {
            this.words.addAll(words.getWords());
        }
        refreshWords();
        return this;
    }
}
