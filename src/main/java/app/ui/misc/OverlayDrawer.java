/*
 * Adapts the static StarsTransactionsFragment.drawOverlay to the RectDrawable interface. It binds
 * one fragment and one GlassContainer listener, so the overlay can be drawn into whatever canvas
 * and bounds the caller supplies.
 */
package app.ui.misc;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.telegram.ui.Components.GlassContainer;

import drawing.DrawTarget;
import drawing.RectDrawable;

public final class OverlayDrawer implements RectDrawable {
    public final StarsTransactionsFragment owner;
    public final GlassContainer.Listener listener;

    public OverlayDrawer(StarsTransactionsFragment owner, GlassContainer.Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void drawTo(DrawTarget target, RectF bounds) {
        // Keeps the interface's default drawTo path; only draw is specialized here.
        RectDrawable.super.drawTo(target, bounds);
    }

    @Override
    public final void draw(Canvas canvas, RectF bounds) {
        StarsTransactionsFragment.drawOverlay(owner, listener, canvas, bounds);
    }
}
