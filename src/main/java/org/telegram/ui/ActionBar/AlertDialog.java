/*
 * Assembles a themed dialog card from stored parts. Setters and the Builder only record the title,
 * message, custom view, top image and button texts and listeners. build turns them into views
 * once, when first called from onCreate, getButton or Builder.create. Changes made after that are
 * not shown. Progress style 3 skips all of this and shows a fixed 86 dp box with a spinner.
 * showDelayed posts show to the UI thread, and dismiss cancels a pending post, so a dialog
 * dismissed before its delay never appears.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LottieDrawable;

/**
 * A dialog card: optional top image, title, message, a custom view and up to three buttons
 * (positive on the right, negative left of it, neutral on the far left). A button calls its
 * listener with the dialog and its DialogInterface.BUTTON_* id and then closes the dialog, unless
 * setDismissDialogByButtons(false). Style 3 is a small progress spinner.
 */
public class AlertDialog extends Dialog {

    /**
     * Receives the dialog and the platform button id: -1, -2, -3 or -4.
     */
    public interface OnButtonClickListener {
        void onClick(AlertDialog dialog, int which);
    }

    /**
     * Used for every colour lookup through getThemedColor.
     */
    protected final Theme.ResourcesProvider resourcesProvider;
    /**
     * Only 3 is tested in this class, for the spinner box; any other value builds the normal card.
     */
    private final int progressStyle;
    CharSequence title, message;
    View customView;
    /**
     * In dp; build converts it through margins.
     */
    int customViewOffset = 12;
    /**
     * In pixels; 0 or less selects the default width in build.
     */
    int dialogWidth;
    /**
     * A resource id of 0 means no top band; the size is in dp.
     */
    int topAnimationRes, topAnimationSize;
    boolean topAnimationAutoRepeat;
    int topBackgroundColor;
    /**
     * Both arrays are indexed by -1 - which: 0 positive, 1 negative, 2 neutral, 3 the extra left
     * button. A null text means that button is not built.
     */
    final CharSequence[] buttonTexts = new CharSequence[4];
    final OnButtonClickListener[] buttonListeners = new OnButtonClickListener[4];
    /**
     * Filled by build; slots without a text stay null.
     */
    private final TextView[] buttons = new TextView[4];
    private boolean dismissDialogByButtons = true;
    /**
     * Ensures the views are made only once, although onCreate, getButton and Builder.create can
     * each call build.
     */
    private boolean built;
    /**
     * The pending delayed show, or null once it has run or been cancelled.
     */
    private Runnable showRunnable;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.progressStyle = progressStyle;
        this.resourcesProvider = resourcesProvider;
        Window window = getWindow();
        if (window != null) {
            // A transparent window, so only the rounded card drawn in build is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (progressStyle == 3) {
            // A tap outside does not close the spinner.
            setCanceledOnTouchOutside(false);
        }
    }

    protected int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /** Colours a text of the dialog; the themed dialog binds the key so it follows theme changes. */
    protected void applyTextColor(TextView view, int key) {
        view.setTextColor(getThemedColor(key));
    }

    @Override
    public void setTitle(CharSequence value) {
        // Only stored for build; has no effect once build has run.
        title = value;
    }

    public void setMessage(CharSequence value) {
        message = value;
    }

    public void setView(View view) {
        customView = view;
    }

    public void setPositiveButton(CharSequence text, OnButtonClickListener listener) {
        buttonTexts[0] = text;
        buttonListeners[0] = listener;
    }

    public void setNegativeButton(CharSequence text, OnButtonClickListener listener) {
        buttonTexts[1] = text;
        buttonListeners[1] = listener;
    }

    public void setNeutralButton(CharSequence text, OnButtonClickListener listener) {
        buttonTexts[2] = text;
        buttonListeners[2] = listener;
    }

    /** A button by id: -1 positive, -2 negative, -3 neutral, -4 a second button on the left. */
    public void setButton(int which, CharSequence text, OnButtonClickListener listener) {
        // Maps platform ids to slots: BUTTON_NEGATIVE (-2) gives -1 - (-2) = 1. Ids outside -1 to
        // -4 are ignored.
        int index = -1 - which;
        if (index >= 0 && index < 4) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
        }
    }

    /** When false the buttons only call their listeners and the dialog stays open. */
    public void setDismissDialogByButtons(boolean value) {
        dismissDialogByButtons = value;
    }

    /** The button for DialogInterface.BUTTON_POSITIVE / NEGATIVE / NEUTRAL (or -4), or null. */
    public View getButton(int which) {
        // Builds the views now if needed, which fixes the content as it stands before show.
        build();
        int index = -1 - which;
        return index >= 0 && index < 4 ? buttons[index] : null;
    }

    /** Shows the dialog after {@code delay} ms, unless it is dismissed before. */
    public void showDelayed(long delay) {
        // A second call replaces the pending show, so only the latest delay counts.
        if (showRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(showRunnable);
        }
        showRunnable = () -> {
            // Cleared before show, so the field only ever holds a show that is still pending.
            showRunnable = null;
            show();
        };
        AndroidUtilities.runOnUIThread(showRunnable, delay);
    }

    @Override
    public void dismiss() {
        // Cancelling first means a dismiss during the delay keeps the dialog from appearing at
        // all.
        if (showRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(showRunnable);
            showRunnable = null;
        }
        // Dismissing a dialog that is not showing does nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // build does nothing here if getButton or create already ran it.
        build();
    }

    private void build() {
        if (built) {
            return;
        }
        built = true;
        Context context = getContext();
        GradientDrawable background = new GradientDrawable();
        background.setColor(getThemedColor(Theme.key_dialogBackground));
        // The spinner box has 18 dp corners and the card 14 dp.
        background.setCornerRadius(AndroidUtilities.dp(progressStyle == 3 ? 18 : 14));
        if (progressStyle == 3) {
            FrameLayout box = new FrameLayout(context);
            box.setBackground(background);
            ProgressBar progressBar = new ProgressBar(context);
            box.addView(progressBar, new FrameLayout.LayoutParams(AndroidUtilities.dp(40), AndroidUtilities.dp(40), Gravity.CENTER));
            // A fixed 86 dp square; the centred 40 dp spinner leaves (86 - 40) / 2 = 23 dp on each
            // side.
            setContentView(box, new ViewGroup.LayoutParams(AndroidUtilities.dp(86), AndroidUtilities.dp(86)));
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(background);
        // Clips children, such as the top band, to the background's rounded corners.
        layout.setClipToOutline(true);

        if (topAnimationRes != 0) {
            FrameLayout top = new FrameLayout(context);
            top.setBackgroundColor(topBackgroundColor);
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            int size = AndroidUtilities.dp(topAnimationSize);
            // A raw resource is played as a Lottie animation of size by size pixels; any other
            // type is loaded as a plain image.
            if ("raw".equals(context.getResources().getResourceTypeName(topAnimationRes))) {
                LottieDrawable drawable = new LottieDrawable(topAnimationRes, size, size, topAnimationAutoRepeat, null);
                drawable.setParentView(imageView);
                imageView.setImageDrawable(drawable);
                drawable.start();
            } else {
                imageView.setImageResource(topAnimationRes);
            }
            top.addView(imageView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            // The band is 122 dp high whatever the image size.
            layout.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(122)));
        }
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(AndroidUtilities.bold());
            applyTextColor(titleView, Theme.key_dialogText);
            // The 10 dp bottom margin applies only when the title is the last text part; otherwise
            // the next part brings its own top margin.
            layout.addView(titleView, margins(24, 19, 24, message != null || customView != null ? 0 : 10));
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // Lets links in a spanned message be tapped.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            applyTextColor(messageView, Theme.key_dialogText);
            // The ScrollView lets a long message scroll.
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(messageView);
            // 19 dp top margin when there is no title, matching the title's own, else 10 dp below
            // the title.
            layout.addView(scrollView, margins(24, TextUtils.isEmpty(title) ? 19 : 10, 24, customView != null ? 0 : 8));
        }
        if (customView != null) {
            // A view can have only one parent, and adding one that still has a parent throws, so
            // it is detached from any earlier container first.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            // Spans the full card width with no side margins, so the custom view must supply its
            // own padding.
            layout.addView(customView, margins(0, customViewOffset, 0, 0));
        }
        FrameLayout buttonsLayout = new FrameLayout(context);
        buttonsLayout.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        LinearLayout leftButtons = new LinearLayout(context);
        LinearLayout rightButtons = new LinearLayout(context);
        buttonsLayout.addView(leftButtons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
        buttonsLayout.addView(rightButtons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        boolean anyButton = false;
        // Neutral (2), then the extra button (3), go into the left group; negative (1), then
        // positive (0), go into the right group, so the positive button ends up rightmost.
        for (int index : new int[]{2, 3, 1, 0}) {
            if (buttonTexts[index] == null) {
                continue;
            }
            anyButton = true;
            TextView button = createButton(context, index);
            buttons[index] = button;
            (index >= 2 ? leftButtons : rightButtons).addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(36)));
        }
        // With no button texts there is no button row, and the dialog closes only by cancel or
        // dismiss.
        if (anyButton) {
            layout.addView(buttonsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The default width is 320 dp, capped at the screen width minus 48 dp. Example: at density
        // 2 on a 600 px wide screen, min(640, 600 - 96) = 504 px.
        int width = dialogWidth > 0 ? dialogWidth : Math.min(AndroidUtilities.dp(320), AndroidUtilities.displaySize.x - AndroidUtilities.dp(48));
        // A width of 0 or less, as on a screen narrower than 48 dp, falls back to 320 dp.
        setContentView(layout, new ViewGroup.LayoutParams(width > 0 ? width : AndroidUtilities.dp(320), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The window wraps the card, so the width set above decides the dialog's width.
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.5f;
            // Dims the screen behind the dialog by half.
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }
    }

    private TextView createButton(Context context, int index) {
        TextView button = new TextView(context);
        // Texts are shown in upper case; any styling spans are lost through toString.
        button.setText(buttonTexts[index].toString().toUpperCase());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(AndroidUtilities.bold());
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        button.setMinWidth(AndroidUtilities.dp(64));
        applyTextColor(button, Theme.key_dialogButton);
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(6), 0, getThemedColor(Theme.key_listSelector)));
        // Turns the slot back into the platform id: slot 0 gives -1, BUTTON_POSITIVE.
        int which = -1 - index;
        button.setOnClickListener(v -> {
            // The listener is read at click time, so replacing it after build still takes effect,
            // though a new text does not.
            if (buttonListeners[index] != null) {
                buttonListeners[index].onClick(this, which);
            }
            // Runs after the listener, so the listener can still use the dialog; with
            // dismissDialogByButtons off, the dialog stays open until something else dismisses it.
            if (dismissDialogByButtons) {
                dismiss();
            }
        });
        return button;
    }

    /**
     * Values are in dp; the row spans the card's width and wraps its content's height.
     */
    private static LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        return params;
    }

    /**
     * Builds an {@link AlertDialog}; show() builds and shows it.
     */
    public static class Builder {
        /**
         * Builder calls write straight into this dialog's fields.
         */
        protected final AlertDialog dialog;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            // Builders always make the normal card (style 0), never the spinner.
            this(new AlertDialog(context, 0, resourcesProvider));
        }

        protected Builder(AlertDialog dialog) {
            this.dialog = dialog;
        }

        public Context getContext() {
            return dialog.getContext();
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        public Builder setView(View view) {
            dialog.customView = view;
            return this;
        }

        /** The gap above the custom view, in dp. */
        public Builder setCustomViewOffset(int offset) {
            dialog.customViewOffset = offset;
            return this;
        }

        /** The card width in pixels. */
        public Builder setWidth(int width) {
            dialog.dialogWidth = width;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            dialog.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener listener) {
            dialog.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, OnButtonClickListener listener) {
            dialog.setNeutralButton(text, listener);
            return this;
        }

        public Builder setButton(int which, CharSequence text, OnButtonClickListener listener) {
            dialog.setButton(which, text, listener);
            return this;
        }

        /** An image (a raw animation or a drawable) of {@code size} dp over a band in {@code backgroundColor} at the top. */
        public Builder setTopAnimation(int res, int size, boolean autoRepeat, int backgroundColor) {
            dialog.topAnimationRes = res;
            dialog.topAnimationSize = size;
            dialog.topAnimationAutoRepeat = autoRepeat;
            dialog.topBackgroundColor = backgroundColor;
            return this;
        }

        /** The top band's colour from a theme key. */
        public Builder setTopBackground(int colorKey, Theme.ResourcesProvider resourcesProvider) {
            // Falls back to the dialog's own provider when none is given; whichever of this and
            // setTopAnimation runs last decides the band colour.
            dialog.topBackgroundColor = Theme.getColor(colorKey, resourcesProvider != null ? resourcesProvider : dialog.resourcesProvider);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public AlertDialog create() {
            // After this the content is fixed; later Builder calls are not shown.
            dialog.build();
            return dialog;
        }

        public AlertDialog show() {
            create();
            dialog.show();
            return dialog;
        }
    }
}
