package app.webpush;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;

import pushdata.SubscriptionInfo;
import pushdata.UnsubscriptionInfo;

/**
 * The app's web-push service (declared in the manifest): keeps each account's subscription, keyed
 * by the user id the distributor registered it under, as the web-push device token the push layer
 * hands to the server ({"endpoint", "keys": {"p256dh", "auth"}}), and the last error.
 */
public class AppWebPushService extends WebPushService {

    static final String PREFS = "webpush";

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onSubscribed(SubscriptionInfo subscriptionInfo, String userId) {
        requireInstance(userId);
        try {
            JSONObject keys = new JSONObject().put("p256dh", subscriptionInfo.publicKey).put("auth", subscriptionInfo.authSecret);
            String token = new JSONObject().put("endpoint", subscriptionInfo.endpoint).put("keys", keys).toString();
            prefs().edit().putString("token_" + userId, token).apply();
        } catch (JSONException e) {
            FileLog.e(e);
        }
    }

    /** The distributor changed this account's registration: the kept subscription is stale until the next onSubscribed. */
    @Override
    public void onRegistrationUpdated(String userId) {
        requireInstance(userId);
        prefs().edit().remove("token_" + userId).apply();
    }

    /** Drops the account's subscription when it is the endpoint that went away. */
    @Override
    public void onUnsubscribed(UnsubscriptionInfo unsubscriptionInfo, String userId) {
        requireInstance(userId);
        String token = prefs().getString("token_" + userId, null);
        try {
            if (token != null && new JSONObject(token).optString("endpoint").equals(unsubscriptionInfo.endpoint)) {
                prefs().edit().remove("token_" + userId).apply();
            }
        } catch (JSONException e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onError(PushErrorType errorType, String message) {
        FileLog.e("web push registration failed: " + errorType + " " + message);
        prefs().edit().putString("last_error", errorType.name() + ": " + message).apply();
    }
}
