/*
 * Runs a web-push flow under Robolectric and reads its results from AppWebPushService's shared
 * preferences. A distributor built over a launched activity subscribes account "42", unsubscribes
 * it with a foreign endpoint and then its own, and reports a failure. Each call is followed by
 * idling the main looper so that queued work runs before the preferences are read. The other two
 * tests check that PushErrorParser matches names exactly and that the service rejects a null
 * account.
 */
package app.webpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.LaunchActivity;

import pushstub.PushDistributor;

@RunWith(RobolectricTestRunner.class)
public class WebPushTest {

    /** J65: the distributor binds the app's declared web-push service: a subscription is kept as the device token, dropped when its endpoint goes, and a failure is recorded by its parsed reason. */
    @Test
    public void distributorDeliversToTheDeclaredService() throws Exception {
        // This is a JVM-wide system property, so the finally block clears it to keep it from
        // reaching later tests in the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            PushDistributor distributor = new PushDistributor(activity);
            String endpoint = distributor.subscribe("42");
            // Runs the work that subscribe queued on the main looper, so the stored token can be
            // seen before the preferences are read.
            ShadowLooper.idleMainLooper();
            SharedPreferences prefs = activity.getSharedPreferences(AppWebPushService.PREFS, Context.MODE_PRIVATE);
            // With the "{}" default, a missing token makes getString("endpoint") throw a
            // JSONException instead of hiding the gap as null.
            JSONObject token = new JSONObject(prefs.getString("token_42", "{}"));
            assertEquals(endpoint, token.getString("endpoint"));
            // 22 characters is the unpadded base64 length of 16 bytes: 128 bits at 6 bits per
            // character, rounded up.
            assertEquals(22, token.getJSONObject("keys").getString("auth").length());

            // An unsubscribe naming a different endpoint must leave the stored token as it is; the
            // next assertion checks that the original endpoint is still there.
            distributor.unsubscribe("42", "https://push.invalid/up/other");
            ShadowLooper.idleMainLooper();
            assertEquals(endpoint, new JSONObject(prefs.getString("token_42", "{}")).getString("endpoint"));
            distributor.unsubscribe("42", endpoint);
            ShadowLooper.idleMainLooper();
            // The null default tells a removed key apart from a stored empty value.
            assertNull(prefs.getString("token_42", null));

            distributor.fail("42", "VAPID_REQUIRED");
            ShadowLooper.idleMainLooper();
            // The recorded error is the reason name, then ": ", then the account id.
            assertEquals("VAPID_REQUIRED: 42", prefs.getString("last_error", null));
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /** Reasons are matched by exact name; anything else, null included, is an internal error. */
    @Test
    public void errorNamesParse() {
        assertEquals(PushErrorType.NETWORK, PushErrorParser.parse("NETWORK"));
        // Lower-case "network" falls through, so the match is case-sensitive.
        assertEquals(PushErrorType.INTERNAL_ERROR, PushErrorParser.parse("network"));
        // Null input returns INTERNAL_ERROR and does not throw.
        assertEquals(PushErrorType.INTERNAL_ERROR, PushErrorParser.parse(null));
    }

    /** The service refuses a null account. */
    @Test
    public void nullInstanceIsRefused() {
        AppWebPushService service = Robolectric.setupService(AppWebPushService.class);
        assertThrows(NullPointerException.class, () -> service.onRegistrationUpdated(null));
    }
}
