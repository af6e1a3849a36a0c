/*
 * Gives GlassContainer the RecyclerView to follow by passing the lookup on to SheetHelpers.
 */
package app.ui.misc;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.Components.GlassContainer;

/**
 * Only findRecyclerView is specific here. getOffset and onRecyclerView defer to
 * RecyclerSource's default methods.
 */
public final class RecyclerViewHelper implements GlassContainer.RecyclerSource {
    @Override
    public float getOffset(RecyclerView view) {
        return GlassContainer.RecyclerSource.super.getOffset(view);
    }

    @Override
    public final RecyclerView findRecyclerView(View view) {
        // The result of SheetHelpers.findRecyclerView is returned unchanged, so every rule for
        // choosing the view lives in that helper.
        return SheetHelpers.findRecyclerView(view);
    }

    @Override
    public void onRecyclerView(RecyclerView view) {
        GlassContainer.RecyclerSource.super.onRecyclerView(view);
    }
}
