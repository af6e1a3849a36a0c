/*
 * Adapts a QrShareFragment and its QrStyleA into a Consumer: each accept call casts its argument
 * to Canvas and passes all three to QrShareFragment.drawGridOverlay.
 */
package org.telegram.ui.QrShare;

import android.graphics.Canvas;

import java.util.function.Consumer;

public final class DrawCallbackConsumer implements Consumer {
    public final QrShareFragment owner;
    public final AvatarViews.QrStyleA drawer;

    public DrawCallbackConsumer(QrShareFragment qrShareFragment, AvatarViews.QrStyleA qrStyleA) {
        this.owner = qrShareFragment;
        this.drawer = qrStyleA;
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        // Uses Consumer's default andThen behavior.
        return Consumer.super.andThen(consumer);
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // An argument that is not a Canvas throws ClassCastException here, before anything is
        // drawn.
        QrShareFragment.drawGridOverlay(this.owner, this.drawer, (Canvas) obj);
    }
}
