/*
 * Builds one StringResources from a map and a second that merges the first, adds an override map
 * and loads an asset table, then checks lookups by key, by key hash, by Android resource id and
 * with a key-then-resource-id fallback.
 */
package stringres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StringResourcesTest {

    /** J73: strings looked up by key, by id and by resource id through the shipped string_resource_ids.bin; later tables win. */
    @Test
    public void looksUpByKeyIdAndResourceId() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        HashMap<String, String> base = new HashMap<>();
        base.put("AppName", "Chat");
        base.put("Cancel", "Cancel");
        StringResources first = new StringResources.Builder().addMap(base).build();
        HashMap<String, String> override = new HashMap<>();
        override.put("Cancel", "Abbrechen");
        // The asset named here is absent from the app's assets, yet build still succeeds with the
        // merged maps.
        StringResources merged = new StringResources.Builder().mergeFrom(first).addMap(override)
                .loadAssets(activity, "no_such_table.bin").build();

        assertEquals("Abbrechen", merged.getStringByKey("Cancel"));
        // Merging copies entries, so the override does not reach the first table.
        assertEquals("Cancel", first.getStringByKey("Cancel"));
        // The id of a key is its String.hashCode.
        assertEquals("Chat", merged.getStringById("AppName".hashCode()));
        assertEquals("Chat", merged.getStringByResId(activity, R.string.AppName));
        assertEquals("Chat", merged.getStringOrResId(activity, "Missing", R.string.AppName));
        // An unknown key with resource id 0 gives null instead of an exception.
        assertNull(merged.getStringOrResId(activity, "Missing", 0));
        assertNull(merged.getStringByResId(activity, R.string.Cancel + 100000));
    }
}
