/*
 * Shows a screen where the user types a 12- or 24-word secret phrase, either to check it against a
 * known public key (verify mode, when setPublicKey gave a non-null key) or to import a wallet.
 * createView builds the layout, and refillWords creates one WalletWordField per word. Every text
 * change calls updateButtonState, so the confirm button is enabled only while no field is
 * incomplete. importWallet builds a SecretPhrase from the fields. In verify mode it compares the
 * derived key and saves the keys on a match; otherwise WalletController.importFromPhrase runs and
 * onCheckFinished handles the outcome. setPublicKey should be called before createView, because
 * the title and description are chosen from it there.
 */
package org.telegram.ui.Wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.core.view.WindowInsetsCompat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.R;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.ResourceIds;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.RootFrameLayout;
import org.telegram.ui.Components.TextSpans;
import org.telegram.ui.Stories.recorder.ActionButton;

public class WalletImportFragment extends BaseFragment {
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private ActionButton confirmButton;
    private LinearLayout wordsContainer;
    private WalletFragment.SegmentedControl wordCountPicker;
    private LinkSpanDrawable.LinksTextView descriptionView;
    private ImageView iconView;
    /**
     * Non-null switches the screen to verify mode; the derived public key must equal these bytes
     * byte for byte.
     */
    private byte[] publicKey;
    /**
     * Read only in onCheckFinished, to decide whether to show ReplacedWalletSheet when the import
     * replaced another address.
     */
    private boolean checkExisting;
    /**
     * Starts at 12, matching the first picker entry and the count in the initial description text;
     * setWordCount only sets 12 or 24.
     */
    private int wordCount = 12;
    /**
     * Kept in the same order as wordsContainer's children, so list index equals word position; the
     * paste and next-word handlers rely on this.
     */
    private final ArrayList<WalletWordField> wordFields = new ArrayList<>();
    /**
     * Bottom keyboard (IME) inset from the last onInsetsInternal call; onInsets compares it with
     * the system bottom inset.
     */
    private int bottomInset;

    public WalletImportFragment setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public WalletImportFragment setCheckExisting(boolean checkExisting) {
        this.checkExisting = checkExisting;
        return this;
    }

    /**
     * Builds a frame holding a scroll view and a floating back icon. The column inside the scroll
     * view holds the avatar, title, description, word-count picker, word fields and confirm
     * button.
     */
    @Override
    public View createView(Context context) {
        // The action bar is kept out of the layout; iconView, placed over the scroll view, serves
        // as the back button instead.
        actionBar.setAddToContainer(false);
        actionBar.setOccupyStatusBar(false);

        fragmentView = new RootFrameLayout(context);
        ThemeColorHelper.setBackgroundColorWith(fragmentView, Theme.key_windowBackgroundWhite, resourceProvider);

        final int headerHeight = AndroidUtilities.dp(96);
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        // The 96dp top padding leaves room under the back icon; onInsets later adds the system top
        // inset to it.
        scrollView.setPadding(0, headerHeight, 0, 0);
        scrollView.addOnLayoutChangeListener(this::onLayoutChanged);
        ((FrameLayout) fragmentView).addView(scrollView, LayoutHelper.createFrame(-1, -1));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(AndroidUtilities.dp(36), 0, AndroidUtilities.dp(36), AndroidUtilities.dp(24));
        contentLayout.setClipToPadding(false);
        scrollView.addView(contentLayout, LayoutHelper.createScroll(-1, -2));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        ThemeColorHelper.setImageTintWith(iconView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider, PorterDuff.Mode.SRC_IN);
        iconView.setImageResource(R.drawable.backIcon);
        ThemeColorHelper.setBackgroundDrawableSpecWith(iconView, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourceProvider), 3), null, ThemeColorHelper.colorSpec(Theme.key_listSelector), resourceProvider);
        iconView.setOnClickListener(this::onBackClick);
        ((FrameLayout) fragmentView).addView(iconView, LayoutHelper.createFrame(48, 48f, Gravity.TOP | Gravity.LEFT, 4, 12, 0, 0));

        AvatarImageView avatarView = new AvatarImageView(context);
        avatarView.setAspectFit(true);
        avatarView.getImageReceiver().setCurrentAccount(UserConfig.selectedAccount);
        MediaDataController.getInstance(UserConfig.selectedAccount).setPlaceholderImage(avatarView, "RestrictedEmoji", "\uD83D\uDCDD", "100_100");
        avatarView.getImageReceiver().setAutoRepeat(1);
        contentLayout.addView(avatarView, LayoutHelper.createLinear(100, 100, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 12));

        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeColorHelper.setTextColorWith(titleView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        // The title depends on publicKey at build time only; it is not updated later.
        titleView.setText(LocaleController.getString(publicKey != null ? R.string.verifyPhraseTitle : R.string.importPhraseTitle));
        contentLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 10));

        descriptionView = new LinkSpanDrawable.LinksTextView(context);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeColorHelper.setTextColorWith(descriptionView, Theme.key_windowBackgroundWhiteGrayText, resourceProvider);
        ThemeColorHelper.setLinkTextColorWith(descriptionView, Theme.key_windowBackgroundWhiteLinkText, resourceProvider);
        if (publicKey != null) {
            // In verify mode the description carries a link that opens showHelpDialog.
            // setWordCount replaces this text with a plain count message.
            descriptionView.setText(AndroidUtilities.replaceSingleLink(LocaleController.getString(R.string.verifyPhraseText), this::showHelpDialog));
        } else {
            descriptionView.setText(LocaleController.formatString(R.string.importPhraseCountText, 12));
        }
        contentLayout.addView(descriptionView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 8));

        CharSequence[] texts = new CharSequence[] {
            LocaleController.formatPluralString("WalletPhraseWords", 12),
            LocaleController.formatPluralString("WalletPhraseWords", 24)
        };
        // The picker reports the tapped index; onWordCountChanged maps index 0 to 12 words and any
        // other index to 24.
        wordCountPicker = new WalletFragment.SegmentedControl(context, texts, this::onWordCountChanged, resourceProvider);
        wordCountPicker.fullWidth = true;
        wordCountPicker.updateColors();
        wordCountPicker.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        wordCountPicker.setClipToPadding(false);
        contentLayout.addView(wordCountPicker, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 4));

        wordsContainer = new LinearLayout(context);
        wordsContainer.setOrientation(LinearLayout.VERTICAL);
        wordsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        wordsContainer.setClipChildren(false);
        contentLayout.addView(wordsContainer, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));

        confirmButton = new ActionButton(context, resourceProvider);
        confirmButton.withPrimaryStyle();
        confirmButton.setText(LocaleController.getString(R.string.importPhraseButton));
        // Disabled until the fields exist; updateButtonState below recomputes it from them.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this::onContinueClick);
        contentLayout.addView(confirmButton, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        // On this first call wordFields is empty, so the fields are only created and nothing is
        // restored.
        refillWords(context);
        updateButtonState();

        return fragmentView;
    }

    private void onContinueClick(View v) {
        importWallet();
    }

    private void onWordCountChanged(Integer index) {
        // Any index other than 0 is treated as the 24-word option.
        setWordCount(index == 0 ? 12 : 24);
    }

    private void showHelpDialog() {
        new AlertDialog.Builder(getContext(), getResourceProvider())
            .setMessage(LocaleController.getString(R.string.phraseHelpText))
            .setPositiveButton(LocaleController.getString(R.string.ok), null)
            .show();
    }

    private void onBackClick(View v) {
        finishFragment();
    }

    // Keeps the focused word field visible when the scroll view shrinks (e.g. keyboard shown).
    private void onLayoutChanged(View v, int l, int t, int r, int b, int oL, int oT, int oR, int oB) {
        // A shrinking height, for example 1800 to 1100 pixels when the keyboard opens, triggers
        // the scroll. Growth is ignored. Only the first focused field found is scrolled into view,
        // without animation.
        int newHeight = b - t;
        int oldHeight = oB - oT;
        if (newHeight < oldHeight) {
            for (WalletWordField field : wordFields) {
                if (field.hasFocus()) {
                    field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()), true);
                    break;
                }
            }
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public WindowInsetsCompat onInsetsInternal(View view, WindowInsetsCompat insets) {
        // Stores only the keyboard part of the insets before the base class passes them on, so
        // that onInsets can see it.
        bottomInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(view, insets);
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        if (scrollView != null) {
            final int headerHeight = AndroidUtilities.dp(96);
            // Replaces the padding set in createView, keeping the 96dp header and adding the
            // current side and top insets.
            scrollView.setPadding(left, top + headerHeight, right, 0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
            // Uses the larger of the system bottom inset and the keyboard inset. For example, 48
            // and 800 give an 800 px bottom margin, so the scroll view ends above the keyboard.
            // setLayoutParams is called only when the value changes, to avoid needless layout
            // passes.
            final int h = Math.max(bottom, bottomInset);
            if (lp.bottomMargin != h) {
                lp.bottomMargin = h;
                scrollView.setLayoutParams(lp);
            }
        }
        if (iconView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iconView.getLayoutParams();
            if (lp != null) {
                // Keeps the 12dp offset from createView, measured from below the top inset.
                lp.topMargin = top + AndroidUtilities.dp(12);
                iconView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Choosing the current count again does nothing, so typed words and the description stay
     * unchanged.
     */
    private void setWordCount(int count) {
        if (wordCount == count) return;
        wordCount = count;
        refillWords(getContext());
        updateButtonState();
        descriptionView.setText(publicKey != null
            ? LocaleController.formatString(R.string.verifyPhraseCountText, count)
            : LocaleController.formatString(R.string.importPhraseCountText, count)
        );
    }

    /**
     * Rebuilds the fields for wordCount and copies back the words typed before, by position. Going
     * from 24 to 12 drops words 13 to 24, and going from 12 to 24 leaves the new fields 13 to 24
     * empty. Empty saved words are skipped rather than set.
     */
    private void refillWords(Context context) {
        ArrayList<String> savedWords = new ArrayList<>();
        for (WalletWordField field : wordFields) {
            savedWords.add(field.getWord());
        }

        rebuildWordFields(context);

        for (int i = 0; i < savedWords.size() && i < wordFields.size(); i++) {
            if (!savedWords.get(i).isEmpty()) {
                wordFields.get(i).setText(savedWords.get(i));
            }
        }
    }

    /**
     * Discards every old field and creates wordCount new ones. Each field gets listeners tied to
     * its own index, captured in the final copy so the lambdas see a fixed value. Every field
     * after the first gets a 12dp top margin.
     */
    private void rebuildWordFields(Context context) {
        wordsContainer.removeAllViews();
        wordFields.clear();
        for (int i = 0; i < wordCount; i++) {
            final int index = i;
            WalletWordField field = new WalletWordField(context, i, i == 0, resourceProvider);
            field.setOnTextChangedListener(this::updateButtonState);
            field.setOnPasteListener(() -> onPasteRequested(index));
            field.setOnNextListener(() -> focusNextWord(index, field));
            wordsContainer.addView(field, LayoutHelper.createLinear(-1, 50, Gravity.CENTER_HORIZONTAL, 0, i == 0 ? 0 : 12, 0, 0));
            wordFields.add(field);
        }
    }

    private void onPasteRequested(int startIndex) {
        pasteWords(startIndex);
    }

    /**
     * Moves focus to the following field; on the last field there is none, so the keyboard is
     * hidden instead.
     */
    private void focusNextWord(int index, WalletWordField currentField) {
        if (index + 1 < wordFields.size()) {
            wordFields.get(index + 1).focus();
        } else {
            AndroidUtilities.hideKeyboard(currentField);
        }
    }

    /**
     * The button is enabled only if no field reports itself incomplete; the loop stops at the
     * first incomplete one.
     */
    private void updateButtonState() {
        boolean allFilled = true;
        for (WalletWordField field : wordFields) {
            if (field.isIncomplete()) {
                allFilled = false;
                break;
            }
        }
        confirmButton.setEnabled(allFilled);
    }

    /**
     * Takes the text of the first clipboard item, trims and lowercases it, and splits it on runs
     * of whitespace. Consecutive fields starting at startIndex are filled from it. Words past the
     * last field are dropped: pasting 24 words at index 10 of a 12-word list fills only fields 10
     * and 11.
     */
    private void pasteWords(int startIndex) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() == 0) return;
            ClipData clip = clipboard.getPrimaryClip();
            CharSequence text = clip.getItemAt(0).getText();
            if (text != null) {
                String[] words = text.toString().trim().toLowerCase().split("\\s+");
                for (int i = 0; i < words.length && startIndex + i < wordFields.size(); i++) {
                    wordFields.get(startIndex + i).setText(words[i]);
                }
                updateButtonState();
            }
        } catch (Exception ignored) { }
    }

    private void importWallet() {
        // While a save or import is in progress, further taps are ignored, so at most one request
        // runs at a time.
        if (confirmButton.isLoading()) return;

        ArrayList<String> words = new ArrayList<>();
        for (WalletWordField field : wordFields) {
            // Words are lowercased and trimmed again here, so input set by any path reaches
            // SecretPhrase in the same form.
            words.add(field.getWord().toLowerCase().trim());
        }
        try (WalletController.SecretPhrase secretPhrase = WalletController.SecretPhrase.fromWords(words)) {
            confirmButton.setLoading(true);

            if (publicKey != null) {
                byte[] computedPublicKey = null;
                try {
                    computedPublicKey = WalletEngine2.secretPhraseToPublicKey(secretPhrase);
                } catch (Exception e) {
                    FileLog.e(e);
                }
                // No derivable key, whether from a null result or a caught exception, is reported
                // as an invalid phrase. The spinner is cleared first so the user can edit and
                // retry.
                if (computedPublicKey == null) {
                    confirmButton.setLoading(false);
                    new AlertDialog.Builder(getContext(), getResourceProvider())
                        .setTitle(LocaleController.getString(R.string.invalidPhraseTitle))
                        .setMessage(LocaleController.getString(R.string.invalidPhraseText))
                        .setPositiveButton(LocaleController.getString(R.string.invalidPhraseButton), null)
                        .show();
                    return;
                }
                // A valid phrase for another key shows a mismatch dialog. If the phrase's address
                // can be derived, it is shown below the message as a formatted block; otherwise
                // the view is null and only the message appears.
                if (!Arrays.equals(computedPublicKey, publicKey)) {
                    String phraseAddress = null;
                    try {
                        phraseAddress = WalletEngine2.secretPhraseToAddress(secretPhrase);
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                    View msgContent = null;
                    if (!TextUtils.isEmpty(phraseAddress)) {
                        msgContent = new FrameLayout(getContext());
                        TextView addressView = new TextView(getContext());
                        addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        ThemeColorHelper.setTextColorWith(addressView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
                        addressView.setText(formatPhrase(phraseAddress));
                        addressView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12));
                        addressView.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
                        ThemeColorHelper.setBackgroundDrawableSpecOnlyWith(
                            addressView,
                            Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.keyAddressBackground, resourceProvider)),
                            ThemeColorHelper.colorSpec(Theme.keyAddressBackground),
                            resourceProvider
                        );
                        addressView.setGravity(Gravity.CENTER);
                        ((FrameLayout) msgContent).addView(addressView, LayoutHelper.createFrame(-1, -2, Gravity.FILL_HORIZONTAL, 16, 0, 16, 0));
                    }
                    confirmButton.setLoading(false);
                    new AlertDialog.Builder(getContext(), getResourceProvider())
                        .setTitle(LocaleController.getString(R.string.phraseMismatchTitle))
                        .setMessage(LocaleController.getString(R.string.phraseMismatchText))
                        .setView(msgContent)
                        .setPositiveButton(LocaleController.getString(R.string.ok), null)
                        .show();
                    return;
                }
                // Keys are saved only after the derived key matches; onImportFinished then handles
                // the result.
                WalletController walletController = WalletController.getInstance(currentAccount);
                walletController.keyStore.saveKeys(
                    UserConfig.getInstance(currentAccount).getClientUserId(),
                    computedPublicKey,
                    secretPhrase,
                    error -> onImportFinished(walletController, error)
                );
                return;
            }

            confirmButton.setLoading(true);

            final WalletController walletController = WalletController.getInstance(currentAccount);
            // Captured before the import runs, so onCheckFinished can tell whether the active
            // address changed.
            final String ownAddress = walletController.getAddress();
            // The fragment directly below this one in the stack, or null when this is the only
            // fragment. It later receives the success bulletin, since this screen closes.
            final BaseFragment targetFragment =
                getParentLayout() != null && getParentLayout().getFragmentStack().size() > 1
                    ? getParentLayout().getFragmentStack().get(getParentLayout().getFragmentStack().size() - 2)
                    : null;
            walletController.importFromPhrase(secretPhrase, error -> onCheckFinished(ownAddress, walletController, targetFragment, error));
        }
    }

    /**
     * Called when importFromPhrase completes. A null error means success. After any success the
     * screen closes 300 ms later through onAccountResolved.
     */
    private void onCheckFinished(String ownAddress, WalletController walletController, BaseFragment target, String error) {
        confirmButton.setLoading(false);

        // These two codes, matched case-insensitively, get the same invalid-phrase dialog as a
        // failed key derivation. Any other non-null code is shown as an error bulletin.
        if ("WRONG_CONTRACT".equalsIgnoreCase(error) || "INVALID_PHRASE".equalsIgnoreCase(error)) {
            new AlertDialog.Builder(getContext(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.invalidPhraseTitle))
                .setMessage(LocaleController.getString(R.string.invalidPhraseText))
                .setPositiveButton(LocaleController.getString(R.string.invalidPhraseButton), null)
                .show();
            return;
        }
        if (error != null) {
            BulletinFactory.of(WalletImportFragment.this).showForError(error);
            return;
        }
        // A different wallet was active before this import.
        if (checkExisting && !TextUtils.isEmpty(ownAddress) && !TextUtils.equals(ownAddress, walletController.getAddress())) {
            new ReplacedWalletSheet(getContext(), currentAccount, ownAddress).show();
        }
        AndroidUtilities.runOnUIThread(() -> onAccountResolved(target), 300);
    }

    /**
     * The success bulletin appears only when the stored target is a WalletFragment that can show
     * bulletins; the screen is closed either way.
     */
    private void onAccountResolved(BaseFragment target) {
        if (target instanceof WalletFragment && BulletinFactory.canShowBulletin(target)) {
            BulletinFactory.of(target).createSimpleBulletin(ResourceIds.walletImportedIcon, LocaleController.getString(R.string.walletImportedTitle), LocaleController.getString(R.string.walletImportedText)).show();
        }
        finishFragment();
    }

    /**
     * Called when saveKeys completes in verify mode. On an error the screen stays open with a
     * bulletin. On success the fragment is closed first and the controller is then asked to
     * refresh.
     */
    private void onImportFinished(WalletController walletController, String error) {
        confirmButton.setLoading(false);
        if (error != null) {
            BulletinFactory.of(WalletImportFragment.this).showForError(error);
            return;
        }
        finishFragment();
        walletController.refresh();
    }

    // Splits the text into groups of four characters, six groups per line, dimming every other group.
    public static CharSequence formatPhrase(String phrase) {
        // Each group's parity counter c also advances once at every line break, which shifts the
        // pattern per line into a checkerboard. For a 48-character input, line one dims groups 2,
        // 4 and 6 and line two dims groups 1, 3 and 5. The span starts after the separator, so
        // spaces and newlines are never dimmed. A final group shorter than four characters never
        // gets a span, because spans are set only on a group's fourth character.
        if (phrase == null) return null;

        final int chunk = 4;
        final int lines = 6;
        final float firstColumnOpacity = 0.75f;

        SpannableStringBuilder str = new SpannableStringBuilder();
        int c = 0;
        int segmentStart = 0;
        for (int i = 0; i < phrase.length(); ++i) {
            if (i > 0 && i % chunk == 0) {
                str.append((i % (lines * chunk)) == 0 ? '\n' : ' ');
                if (i % (lines * chunk) == 0) c++;
                segmentStart = str.length();
            }
            str.append(phrase.charAt(i));
            if (i % chunk == (chunk - 1)) {
                if (c % 2 == 1) {
                    str.setSpan(new TextSpans.OpacitySpan(firstColumnOpacity), segmentStart, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                c++;
                segmentStart = str.length();
            }
        }
        return str;
    }
}
