/*
 * Draws a placeholder avatar: a circle in one of eight palette colours picked from the peer id,
 * with up to two uppercase initials centred on it. setInfo derives both the colour and the
 * initials from a user's names or a chat's title; draw fits the circle to the smaller side of the
 * bounds and shrinks the text to fit.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;

/** The placeholder avatar of a user or chat: a coloured circle with the name's initials. */
public class AvatarDrawable extends Drawable {

    /**
     * The palette is indexed by the absolute id modulo its length, so the same id always gets the
     * same colour.
     */
    private static final int[] COLORS = {
            0xffe56555, 0xfff28c48, 0xffeebb41, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xff8e85ee, 0xfff2749a
    };

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";
    private final Rect textBounds = new Rect();

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(AndroidUtilities.bold());
        textPaint.setTextSize(AndroidUtilities.dp(18));
        backgroundPaint.setColor(COLORS[0]);
    }

    public AvatarDrawable(TLRPC.User user) {
        this();
        setInfo(user);
    }

    public AvatarDrawable(TLRPC.Chat chat) {
        this();
        setInfo(chat);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        invalidateSelf();
    }

    public void setInfo(int account, TLRPC.User user) {
        setInfo(user);
    }

    public void setInfo(TLRPC.User user) {
        if (user == null) {
            set(0, null, null);
        } else {
            set(user.id, user.first_name, user.last_name);
        }
    }

    public void setInfo(TLRPC.Chat chat) {
        if (chat == null) {
            set(0, null, null);
        } else {
            set(chat.id, chat.title, null);
        }
    }

    private void set(long id, String first, String last) {
        // For example, id 10 gives 10 % 8 = 2, the third colour; a null user or chat uses id 0,
        // the first.
        backgroundPaint.setColor(COLORS[(int) (Math.abs(id) % COLORS.length)]);
        StringBuilder builder = new StringBuilder();
        String firstWord = first != null ? first.trim() : "";
        String lastWord = last != null ? last.trim() : "";
        // A single name with spaces is split: "Anna Maria Lee" with no last name gives first
        // "Anna" and last "Lee", so the initials are "AL"; chat titles always go this way.
        if (lastWord.isEmpty() && firstWord.contains(" ")) {
            lastWord = firstWord.substring(firstWord.lastIndexOf(' ') + 1);
            firstWord = firstWord.substring(0, firstWord.indexOf(' '));
        }
        if (!firstWord.isEmpty()) {
            // Code points are used rather than chars, so a first letter outside the basic plane is
            // kept whole.
            builder.appendCodePoint(Character.toUpperCase(firstWord.codePointAt(0)));
        }
        if (!lastWord.isEmpty()) {
            builder.appendCodePoint(Character.toUpperCase(lastWord.codePointAt(0)));
        }
        initials = builder.toString();
        invalidateSelf();
    }

    public int getColor() {
        return backgroundPaint.getColor();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2f, backgroundPaint);
        if (!TextUtils.isEmpty(initials)) {
            textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
            // The text is scaled down to at most 60% of the diameter and never enlarged: a 100px
            // circle with 80px wide text gives scale 60/80 = 0.75; Math.max guards against a zero
            // text width.
            float scale = Math.min(1f, size * 0.6f / Math.max(1, textBounds.width()));
            canvas.save();
            canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY());
            // Subtracting the text bounds' centre puts the glyphs' visual centre, not their
            // baseline, on the circle's centre.
            canvas.drawText(initials, bounds.exactCenterX() - textBounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
