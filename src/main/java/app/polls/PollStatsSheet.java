/*
 * Shows poll vote statistics in a sliding bottom sheet that has a handle and no swipe-to-dismiss.
 * The constructor turns the stats' votes graph into chart data. The adapter made in createAdapter
 * fills its list through addGraphItems, adding a spacer and one chart when that data exists.
 * requestPollStats is a separate static helper that fetches a message's poll stats and passes the
 * response, on the UI thread, to a callback typed like the constructor's stats argument.
 * onThemeColorsChanged keeps the last applied background color in lastSettingValue and loaded so
 * it can skip repeat updates.
 */
package app.polls;

import android.content.Context;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stats;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.BottomSheetBase;
import org.telegram.ui.StatsGraphs;

public class PollStatsSheet extends BottomSheetBase {

    /**
     * Background color last set by onThemeColorsChanged; its default of 0 means nothing until
     * loaded is true.
     */
    private int lastSettingValue;
    private boolean loaded;

    private UniversalAdapter votesView;

    private final StatsGraphs.GraphData votesGraph;

    public PollStatsSheet(Context context, Theme.ResourcesProvider resourcesProvider, TL_stats.TL_statsPollStats stats) {
        super(context, null, true, false, false, false, BottomSheetBase.ActionBarType.SLIDING, resourcesProvider);

        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        showHandle = true;
        allowSwipeDismiss = false;
        showActionBarBack = false;
        contentTopOffset = AndroidUtilities.dp(12.0F);

        // Assigned only after super() has built the adapter, which is why the constructor ends by
        // updating votesView.
        votesGraph = StatsGraphs.createGraphData(stats.votes_graph, LocaleController.getString(R.string.WV0), 2);

        recyclerListView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, AndroidUtilities.navigationBarHeight);
        // With clipping off, rows scroll through the navigation-bar padding set above instead of
        // being cut off at it.
        recyclerListView.setClipToPadding(false);
        recyclerListView.setSections(true);

        final ActionBarMenu menu = actionBar.createMenu();
        menu.addItem(-1, R.drawable.j5);
        menu.setTranslationX(-AndroidUtilities.dp(5.0F));
        // votesView is created by createAdapter() during the super constructor
        votesView.update(false);
    }

    private void addGraphItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // When createGraphData gives null, the list stays empty; the check also covers any fill
        // that runs before votesGraph is assigned.
        if (votesGraph != null) {
            items.add(UItem.asSpace(AndroidUtilities.dp(12.0F)));
            items.add(UItem.asChart(0, 0, votesGraph));
        }
    }

    /**
     * Returns the request id from ConnectionsManager. The error argument is dropped, so the
     * callback sees only the response.
     */
    public static int requestPollStats(final int currentAccount, final long chatId, final int messageId,
                                                        final Utilities.Callback<TL_stats.TL_statsPollStats> callback) {
        final TL_stats.TL_statsGetPollStats req = new TL_stats.TL_statsGetPollStats();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(chatId);
        req.msg_id = messageId;

        // Passing runOnUIThread as the executor makes the callback run on the main thread.
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req,
                AndroidUtilities::runOnUIThread,
                (res, err) -> {
                    callback.run(res);
                });
    }


    /**
     * votesView has no field initializer, so the adapter stored here during super() is not
     * overwritten when the subclass fields are set up.
     */
    @Override
    protected GlassRecyclerView.SelectionAdapter createAdapter(GlassRecyclerView rv) {
        (votesView = new UniversalAdapter(rv, getContext(), currentAccount, 0, true, this::addGraphItems, resourcesProvider)).setApplyBackground(false);
        return votesView;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.VV0);
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        // A failing theme lookup is logged rather than thrown out of onThemeColorsChanged.
        try {
            // Re-apply the background color only when it has changed
            final int nextSettingValue = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
            // The loaded flag forces the first apply: if the theme color were 0, which matches
            // lastSettingValue's default, the comparison alone would skip it.
            if (!loaded || nextSettingValue != lastSettingValue) {
                loaded = true;
                lastSettingValue = nextSettingValue;
                setBackgroundColor(nextSettingValue);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

}
