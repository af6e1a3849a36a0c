/*
 * Drives the Stars screen and the TON sheet on a started app. Private fields are read through
 * ScreenTests.field, and the tests poll the main looper with waitFor until the asynchronously
 * loaded values appear. The first test follows the balance label, USD estimate and revenue flag,
 * then the transaction pages of the tabs pager, then the stats screen reached through the tertiary
 * button. The second test checks the sheet's shortfall title, and the case where show() hands
 * straight to the callback because the balance already covers the target.
 */
package app.cyretix;

import static app.chats.ScreenTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.Components.ThemedTextView;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;

import app.ui.misc.StarsTransactionsFragment;
import ton.TonAmount;
import ton.TonCurrency;

/**
 * J51: the Stars screen on the stand-in's Stars (data/stars.json): 1000 - 150 + 250.5 Stars, of
 * which 250.5 are earnings, at 0.013 USD a Star; 1.2 TON.
 */
@RunWith(RobolectricTestRunner.class)
public class CyreTixFragmentTest {

    /**
     * Balance 1000 - 150 + 250.5 = 1100.5 Stars, shown with a space as the thousands separator.
     */
    @Test
    public void starsScreenShowsBalanceRevenueAndTransactions() {
        // start() sets up LaunchActivity and waits for chat 2400, so the fragment is presented to
        // a running app.
        start();
        CyreTixFragment fragment = new CyreTixFragment();
        LaunchActivity.instance.presentFragment(fragment);
        // Both conditions are awaited together because the label and the revenue flag are filled
        // in after the fragment is shown, not in its constructor.
        waitFor(() -> ((ThemedTextView) field(fragment, "balanceLabel")).getText().toString().endsWith("1 100.5")
                && (boolean) field(fragment, "hasRevenue"));
        assertEquals("S1 100.5", ((ThemedTextView) field(fragment, "balanceLabel")).getText().toString());
        // 1100.5 Stars × 0.013 = 14.30 USD
        assertEquals("≈$14.30", ((ThemedTextView) field(fragment, "usdLabel")).getText().toString());
        assertTrue("earnings bring the stats row", (boolean) field(fragment, "hasRevenue"));
        // the top-up button exists only as the store-build gate stands
        assertEquals(CyreTixFragment.isStoriesAvailable(), field(fragment, "primaryButton") != null);

        // pages is a private field of the private tabsPager, so field() is applied twice.
        ArrayList<RecyclerView> pages = field(field(fragment, "tabsPager"), "pages");
        // The first page holds the three transactions (1000, -150, +250.5), and the second page
        // holds only the two incoming ones.
        waitFor(() -> pages.get(0).getAdapter().getItemCount() == 3);
        assertEquals(3, pages.get(0).getAdapter().getItemCount());
        assertEquals("two incoming", 2, pages.get(1).getAdapter().getItemCount());

        ((View) field(fragment, "tertiaryButton")).performClick();
        // The tertiary button opens StarsTransactionsFragment asynchronously, so the test waits
        // until it is the last fragment.
        waitFor(() -> LaunchActivity.getLastFragment() instanceof StarsTransactionsFragment);
        UniversalRecyclerView stats = field(LaunchActivity.getLastFragment(), "listView");
        waitFor(() -> find(stats, item -> "250.5".equals(String.valueOf(item.text))) >= 0);
        assertTrue("overall revenue", find(stats, item -> "250.5".equals(String.valueOf(item.text))) >= 0);
        assertTrue(find(stats, item -> String.valueOf(item.text).contains("Paid media sold")) >= 0);
        // find returns -1 when no row's text contains the phrase.
        assertEquals("the stats list incoming ones only", -1, find(stats, item -> String.valueOf(item.text).contains("Paid post")));
    }

    /** The TON sheet shows what is missing to the target, and runs its callback instead when the balance covers it. */
    @Test
    public void tonSheetShowsTheShortfallOrIsSkipped() {
        start();
        // With 5 000 000 000 units read as 5 TON, the title expects 5 - 1.2 = 3.8 TON missing from
        // the balance.
        CyreTixFragment.CyreTixSheet sheet = new CyreTixFragment.CyreTixSheet(LaunchActivity.instance, null, TonAmount.of(5_000_000_000L, TonCurrency.TON), false, null);
        sheet.show();
        TextView title = ((CyreTixFragment.CyreTixSheet.StarsSheetHeader) field(sheet, "header")).titleView;
        waitFor(() -> title.getText().toString().equals("3.8 TON needed"));
        assertEquals("3.8 TON needed", title.getText().toString());

        boolean[] covered = {false};
        // A 1 TON target is below the 1.2 TON balance, so the callback is the path taken.
        CyreTixFragment.CyreTixSheet small = new CyreTixFragment.CyreTixSheet(LaunchActivity.instance, null, TonAmount.of(1_000_000_000L, TonCurrency.TON), false, () -> covered[0] = true);
        small.show();
        // No waitFor is used here: the callback has already run, and the sheet is not showing,
        // once show() returns.
        assertTrue(covered[0]);
        assertFalse(small.isShowing());
    }
}
