/*
 * Switches verifier bot 1006 off and on in VerifierSettingsFragment through its list row. It
 * checks that a new fragment instance reads the state back. Through VerifierClickHandler, it picks
 * peer -2401 for the bot and reads the server's "verifications" data, to see that a verification
 * is stored only while the bot is switched on.
 */
package app.quadafen;

import static app.chats.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.DialogSelection;
import org.telegram.ui.DialogsActivity;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;

import apistub.ApiServer;

/** J53: the verifier bot of the stand-in (Helper, 1006): its switch, and a peer picked for it. */
@RunWith(RobolectricTestRunner.class)
public class VerifierSettingsTest {

    /**
     * Each call presents a new fragment instance and waits until row id 0 has loaded. This is how
     * the test sees the stored state read back.
     */
    private static UniversalRecyclerView open() {
        VerifierSettingsFragment fragment = new VerifierSettingsFragment();
        LaunchActivity.instance.presentFragment(fragment);
        UniversalRecyclerView list = field(fragment, "listView");
        waitFor(() -> find(list, item -> item.id == 0) >= 0);
        return list;
    }

    /**
     * Looks for a bot/peer pair in the server's "verifications" array. A missing array gives
     * false.
     */
    private static boolean verified(long bot, long peer) {
        JSONArray list = ApiServer.getInstance().state.data.optJSONArray("verifications");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optLong("bot") == bot && list.optJSONObject(i).optLong("peer") == peer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the picker's UI and calls onDialogsSelected directly with one topic key for the peer
     * (topic 0), returning whether the pick was taken.
     */
    private static boolean pick(long peer) {
        DialogsActivity picker = new DialogsActivity(null);
        LaunchActivity.instance.presentFragment(picker);
        ArrayList<MessagesStorage.TopicKey> chosen = new ArrayList<>();
        chosen.add(MessagesStorage.TopicKey.of(peer, 0));
        return new VerifierClickHandler(picker, 0, 1006, new TL_bots.QuadaFenSettings())
                .onDialogsSelected(picker, chosen, null, true, true, 0, 0, new DialogSelection(0));
    }

    @Test
    public void verifierToggleIsStoredAndReadBack() {
        start();
        UniversalRecyclerView list = open();
        // A row is ticked while its verifier is switched off.
        assertFalse("a verifier starts switched on", list.adapter.getItem(find(list, item -> item.id == 0)).checked);
        // tap calls the list's click listener through reflection, as a touch would.
        tap(list, find(list, item -> item.id == 0), false);
        assertTrue(list.adapter.getItem(find(list, item -> item.id == 0)).checked);

        // A second instance shows the switch came from stored state, not from the first fragment's
        // in-memory rows.
        UniversalRecyclerView again = open();
        assertTrue("read back off", again.adapter.getItem(find(again, item -> item.id == 0)).checked);
        assertFalse("a switched-off verifier takes no pick", pick(-2401));
        // About a second of looper time lets any request that was sent get its answer before the
        // negative check.
        settle();
        assertFalse(verified(1006, -2401));

        // A second tap switches the verifier back on, so the next pick is taken.
        tap(again, find(again, item -> item.id == 0), false);
        assertTrue(pick(-2401));
        waitFor(() -> verified(1006, -2401));
        assertTrue("the bot verified the picked chat", verified(1006, -2401));
    }
}
