package app.polls;

import android.content.Context;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.d21;
import org.telegram.messenger.y11;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stats;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.a0_2;
import org.telegram.ui.Components.ag1;
import org.telegram.ui.Components.ob2;
import org.telegram.ui.Components.ta2;
import org.telegram.ui.Components.zj;
import org.telegram.ui.v04;

/**
 * Bottom sheet listing poll statistics; its only content is the votes graph built from the stats
 * passed in.
 */
public class PollStatsSheet extends zj {

    private int lastSettingValue;
    private boolean loaded;

    private ob2 votesView;

    private final v04.m_2 votesGraph;

    public PollStatsSheet(Context context, Theme.ResourcesProvider resourcesProvider, TL_stats.TL_statsPollStats stats) {
        super(context, null, true, false, false, false, zj.i_2.SLIDING, resourcesProvider);

        o2(Theme.a2(Theme.e7, resourcesProvider));
        p_2 = true;
        l = false;
        y1 = false;
        x1 = AndroidUtilities.H0(12.0F);

        // When this is null, addGraphItems adds no rows and the list stays empty.
        votesGraph = v04.F1(stats.votes_graph, LocaleController.b2(d21.WV0), 2);

        // Turning off clipping lets rows scroll into the padded area instead of being cut off at
        // the padding edge.
        d1.setPadding(l0, 0, l0, AndroidUtilities.o);
        d1.setClipToPadding(false);
        d1.setSections(true);

        final a0_2 backgroundHolderView = e1.Y();
        backgroundHolderView.c(-1, y11.j5);
        backgroundHolderView.setTranslationX(-AndroidUtilities.H0(5.0F));
        // votesView is created by c3() during the super constructor
        votesView.k0(false);
    }

    /**
     * Adds a 12dp spacer followed by the graph row, or nothing when there is no graph.
     */
    private void addGraphItems(ArrayList<ta2> items, ob2 adapter) {
        if (votesGraph != null) {
            items.add(ta2.k0(AndroidUtilities.H0(12.0F)));
            items.add(ta2.w(0, 0, votesGraph));
        }
    }

    /**
     * Returns the request id from ConnectionsManager. The error argument is dropped, so the
     * callback sees only the cast response.
     */
    public static int requestPollStats(final int currentAccount, final long chatId, final int messageId,
                                                        final Utilities.Callback<TL_stats.TL_statsPollStats> callback) {
        final TL_stats.TL_statsGetPollStats req = new TL_stats.TL_statsGetPollStats();
        req.peer = MessagesController.Lc(currentAccount).Cc(chatId);
        req.msg_id = messageId;

        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req,
                AndroidUtilities::B5,
                (res, err) -> {
                    callback.a((TL_stats.TL_statsPollStats) res);
                });
    }


    @Override
    protected ag1.x_2 c3(ag1 rv) {
        (votesView = new ob2(rv, getContext(), c_4, 0, true, this::addGraphItems, B0)).g0(false);
        return votesView;
    }

    @Override
    protected CharSequence g3() {
        return LocaleController.b2(d21.VV0);
    }

    @Override
    public void j2() {
        super.j2();
        // A failing theme lookup is logged rather than thrown out of j2.
        try {
            // Re-apply the background color only when it has changed
            final int nextSettingValue = Theme.a2(Theme.e7, B0);
            // lastSettingValue starts at 0, so without the loaded flag a color value of 0 would
            // never be applied on the first call.
            if (!loaded || nextSettingValue != lastSettingValue) {
                loaded = true;
                lastSettingValue = nextSettingValue;
                o2(nextSettingValue);
            }
        } catch (Exception e) {
            FileLog.t(e);
        }
    }

}
