/*
 * Shows a user or chat as a fixed 58dp row: an avatar drawn from an AvatarDrawable, a bold name, a
 * grey status line under it and a blue value on the far side that is hidden while empty. setData
 * is the binding call. It picks the drawable by the peer's type, fills name and status from the
 * peer unless the caller passes them, and stores the divider flag that onMeasure and onDraw read.
 * The layout mirrors under RTL, and the static peerName and peerStatus helpers supply the fallback
 * texts.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A list row for a user or a chat: avatar, name, a status line under it and an optional value at
 * the end.
 */
public class GroupCell extends FrameLayout {

    protected final Theme.ResourcesProvider resourcesProvider;
    protected final View avatarView;
    protected final TextView nameView;
    protected final TextView statusView;
    protected final TextView valueView;
    private final Paint dividerPaint = new Paint();
    /**
     * Rebuilt on every setData; null for anything but a user or chat, which leaves the avatar
     * blank.
     */
    private Drawable avatarDrawable;
    private boolean divider;
    /**
     * The last peer bound, kept for subclasses.
     */
    protected TLObject peer;

    public GroupCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // Needed so FrameLayout calls onDraw for the divider.
        setWillNotDraw(false);
        boolean rtl = LocaleController.isRTL;

        // A plain View that stretches the current avatarDrawable to its own bounds, so the
        // drawable's size follows the 42dp frame.
        avatarView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (avatarDrawable != null) {
                    avatarDrawable.setBounds(0, 0, getWidth(), getHeight());
                    avatarDrawable.draw(canvas);
                }
            }
        };
        addView(avatarView, LayoutHelper.createFrame(42, 42, (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, 14, 0, 14, 0));

        nameView = createText(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        nameView.setTypeface(AndroidUtilities.bold());
        // Name and status start 68dp from the avatar side, past the 14dp margin and the 42dp
        // avatar, and keep 60dp free on the other side for the value.
        addView(nameView, LayoutHelper.createFrame(-1, -2, (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, rtl ? 60 : 68, 9, rtl ? 68 : 60, 0));

        statusView = createText(context, 14, Theme.key_windowBackgroundWhiteGrayText);
        // The status sits 31dp down, below the name that starts at 9dp.
        addView(statusView, LayoutHelper.createFrame(-1, -2, (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, rtl ? 60 : 68, 31, rtl ? 68 : 60, 0));

        valueView = createText(context, 14, Theme.key_windowBackgroundWhiteBlueText);
        valueView.setVisibility(GONE);
        // Centred vertically on the side opposite the avatar; it stays hidden until setData gets a
        // non-empty value.
        addView(valueView, LayoutHelper.createFrame(-2, -2, (rtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 16, 0, 16, 0));
    }

    private TextView createText(Context context, int sizeDp, int colorKey) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Only horizontal gravity is set; each view's vertical place comes from its frame's top
        // margin.
        view.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        return view;
    }

    /**
     * Shows peer (a user or a chat). A null name or status is taken from the peer itself: its
     * display name, and the public username or the member count.
     */
    public void setData(TLObject peer, CharSequence value, CharSequence name, CharSequence status, boolean checked, boolean divider) {
        this.peer = peer;
        this.divider = divider;
        if (peer instanceof TLRPC.User) {
            avatarDrawable = new AvatarDrawable((TLRPC.User) peer);
        } else if (peer instanceof TLRPC.Chat) {
            avatarDrawable = new AvatarDrawable((TLRPC.Chat) peer);
        } else {
            avatarDrawable = null;
        }
        // An empty string from the caller counts as given; only null falls back to the peer.
        nameView.setText(name != null ? name : peerName(peer));
        statusView.setText(status != null ? status : peerStatus(peer));
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        // The checked flag becomes the view's activated state, which a ViewGroup also passes on to
        // its children.
        setActivated(checked);
        // The avatar is a separate view, so it needs its own invalidate to pick up the new
        // drawable.
        avatarView.invalidate();
        invalidate();
    }

    /**
     * Replaces the line under the name.
     */
    public void setSubLabel(CharSequence text) {
        // Only the text changes; the next setData replaces it again with a status or the peer's
        // fallback.
        statusView.setText(text);
    }

    static CharSequence peerName(TLObject peer) {
        if (peer instanceof TLRPC.User) {
            return UserObject.getUserName((TLRPC.User) peer);
        } else if (peer instanceof TLRPC.Chat) {
            return ((TLRPC.Chat) peer).title;
        }
        return "";
    }

    static CharSequence peerStatus(TLObject peer) {
        if (peer instanceof TLRPC.User) {
            // Users show their public username with an @ in front, or nothing.
            String username = UserObject.getPublicUsername((TLRPC.User) peer);
            return username != null ? "@" + username : "";
        } else if (peer instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) peer;
            if (!TextUtils.isEmpty(chat.username)) {
                return "@" + chat.username;
            }
            // Chats prefer their username; otherwise they show a plural member count, but only
            // when the count is positive.
            return chat.participants_count > 0 ? LocaleController.formatPluralString("MembersCount", chat.participants_count) : "";
        }
        return "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at 58dp whatever the parent asks, plus one pixel when a divider is
        // drawn.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58) + (divider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (divider) {
            dividerPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), 0.1f));
            int inset = AndroidUtilities.dp(68);
            // The divider starts under the text and leaves the 68dp avatar column free: from 68dp
            // to the right edge in LTR, and from the left edge to width minus 68dp in RTL.
            canvas.drawRect(LocaleController.isRTL ? 0 : inset, getHeight() - 1, getWidth() - (LocaleController.isRTL ? inset : 0), getHeight(), dividerPaint);
        }
    }
}
