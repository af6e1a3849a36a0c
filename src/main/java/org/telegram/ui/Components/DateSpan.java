package org.telegram.ui.Components;

import android.text.TextPaint;

import org.telegram.tgnet.TLRPC;

/** A formatted date in text: the shown text, its style, and the date entity it stands for. */
public class DateSpan extends TextStyleSpan {

    public final String text;
    public final TLRPC.TL_messageEntityFormattedDate entity;

    public DateSpan(String text, Params params, TLRPC.TL_messageEntityFormattedDate entity) {
        super(params);
        this.text = text;
        this.entity = entity;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setColor(paint.linkColor);
    }
}
