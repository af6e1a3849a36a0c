package app.ui.misc;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.Components.GlassContainer;
import org.telegram.ui.Components.RecyclerSourceDefaults;

/**
 * Only findRecyclerView is specific here. getOffset and onRecyclerView defer to
 * RecyclerSourceDefaults.
 */
public final class RecyclerViewHelper implements GlassContainer.RecyclerSource {
    @Override
    public float getOffset(RecyclerView view) {
        return RecyclerSourceDefaults.getOffset(this, view);
    }

    @Override
    public final RecyclerView findRecyclerView(View view) {
        // The lookup starts from the given view.
        return SheetHelpers.findRecyclerView(view);
    }

    @Override
    public void onRecyclerView(RecyclerView view) {
        RecyclerSourceDefaults.onRecyclerView(this, view);
    }
}
