package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.URLSpan;

/** A link in text that also carries its run's style flags. */
public class ClickableUrlSpan extends URLSpan {

    private final TextStyleSpan.Params params;

    public ClickableUrlSpan(String url, TextStyleSpan.Params params) {
        super(url);
        this.params = params;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        if (params != null) {
            params.apply(paint);
        }
    }
}
