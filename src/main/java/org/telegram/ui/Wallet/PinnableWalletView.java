package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A transaction row of the wallet list. While its transaction is pending the row is pinned on
 * top of the list (it can't be selected) and shows the spinning diamond that a send flight lands
 * on.
 */
public class PinnableWalletView extends FrameLayout {
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView amountView;
    private final RotatingLoaderView diamondView;
    private TL_wallet.walletTransaction transaction;
    private boolean pinned;
    private boolean targeted;

    public PinnableWalletView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        diamondView = new RotatingLoaderView(context, 28, true);
        diamondView.setContinuousRotation(300f);
        addView(diamondView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 18, 0, 0, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        texts.addView(subtitleView);
        addView(texts, LayoutHelper.createFrame(-1, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL, 62, 0, 110, 0));
        amountView = new TextView(context);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        amountView.setTypeface(AndroidUtilities.bold());
        amountView.setSingleLine();
        addView(amountView, LayoutHelper.createFrame(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 18, 0));
    }

    /**
     * Shows the transaction: its title (the peer), subtitle (comment or date line), signed amount
     * text and whether it is pending (pinned, with the spinning diamond).
     */
    public void setTransaction(TL_wallet.walletTransaction transaction, CharSequence title, CharSequence subtitle, CharSequence amount, boolean pending) {
        this.transaction = transaction;
        titleView.setText(title);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        amountView.setText(amount);
        amountView.setTextColor(transaction != null && transaction.amount < 0 ? 0xffe14545 : 0xff29a35a);
        pinned = pending;
        diamondView.setPaused(!pending);
        diamondView.setAlpha(pending && !targeted ? 1f : pending ? 0f : 0.5f);
    }

    public boolean hasTransaction(TL_wallet.walletTransaction transaction) {
        return transaction != null && this.transaction == transaction;
    }

    /** Pinned rows (pending transactions) stay on top and can't be selected. */
    public boolean isPinned() {
        return pinned;
    }

    /** The diamond a send flight lands on, while the transaction is pending. */
    public RotatingLoaderView getPendingDiamond() {
        return pinned ? diamondView : null;
    }

    /** While targeted a flying diamond is on its way here, so this row's own diamond hides. */
    public void setTargeted(boolean targeted) {
        this.targeted = targeted;
        diamondView.setAlpha(targeted ? 0f : pinned ? 1f : 0.5f);
    }

    /** The flying diamond arrived with the given downward speed (dp/s): the row's diamond shows and dips with it. */
    public void onDiamondLanded(float velocityDp) {
        targeted = false;
        diamondView.setAlpha(1f);
        SpringAnimation dip = new SpringAnimation(diamondView, DynamicAnimation.TRANSLATION_Y, 0f);
        dip.setSpring(new SpringForce(0f).setStiffness(500f).setDampingRatio(0.5f));
        dip.setStartVelocity(AndroidUtilities.dpf(velocityDp) * 0.25f);
        dip.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
    }
}
