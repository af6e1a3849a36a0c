/*
 * Wraps a canvas callback: each canvas it receives is handed, together with the fragment and the
 * two style objects fixed at construction, to QrShareFragment.drawGridFadeHelper.
 */
package org.telegram.ui.QrShare;

import android.graphics.Canvas;

import java.util.function.Consumer;

public final class CanvasConsumer implements Consumer {
    public final QrShareFragment fragment;
    public final AvatarViews.QrStyleA styleA;
    public final AvatarViews.QrStyleB styleB;

    public CanvasConsumer(QrShareFragment qrShareFragment, AvatarViews.QrStyleA qrStyleA, AvatarViews.QrStyleB qrStyleB) {
        this.fragment = qrShareFragment;
        this.styleA = qrStyleA;
        this.styleB = qrStyleB;
    }

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object obj) {
        QrShareFragment.drawGridFadeHelper(this.fragment, this.styleA, this.styleB, (Canvas) obj);
    }
}
