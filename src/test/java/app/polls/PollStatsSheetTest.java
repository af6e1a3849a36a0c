/*
 * Requests the stats of two polls in the chat with id -2004 at once: message 1 and message 999. It
 * waits for both callbacks, then shows a PollStatsSheet for the good result and waits for a chart
 * row in its votes adapter. Message 999 has no poll, so its callback gets null.
 */
package app.polls;

import static app.chats.ScreenTests.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.tl.TL_stats;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.LaunchActivity;

/** J52: the stats of the poll in "Ada's Channel" (message 1) and its votes graph. */
@RunWith(RobolectricTestRunner.class)
public class PollStatsSheetTest {

    @Test
    public void pollStatsDrawTheirGraphAndAFailureGivesNull() {
        start();
        // The arrays let the lambdas write their results back. done is kept apart from got because
        // null is itself a valid result.
        Object[] got = {null, null};
        boolean[] done = {false, false};
        PollStatsSheet.requestPollStats(0, -2004, 1, stats -> {
            got[0] = stats;
            done[0] = true;
        });
        PollStatsSheet.requestPollStats(0, -2004, 999, stats -> {
            got[1] = stats;
            done[1] = true;
        });
        waitFor(() -> done[0] && done[1]);
        assertNull("no such poll: the callback gets null", got[1]);
        TL_stats.TL_statsPollStats stats = (TL_stats.TL_statsPollStats) got[0];
        assertNotNull(stats.votes_graph);

        PollStatsSheet sheet = new PollStatsSheet(LaunchActivity.instance, null, stats);
        sheet.show();
        UniversalAdapter adapter = field(sheet, "votesView");
        waitFor(() -> hasChart(adapter));
        assertTrue("the votes graph row", hasChart(adapter));
    }

    /**
     * True as soon as any adapter row has the chart view type, and false for an empty adapter.
     */
    private static boolean hasChart(UniversalAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).viewType == UniversalAdapter.VIEW_TYPE_CHART) {
                return true;
            }
        }
        return false;
    }
}
