// Stand-in for the UnifiedPush distributor app (another app on a real device) together with the
// messages it sends into this app: it makes a push endpoint for an account, binds the app's
// web-push service (the service declared for org.unifiedpush.android.connector.PUSH_EVENT) and
// hands it the new subscription, a dropped one, a changed registration or a failure.
package pushstub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.function.Consumer;

import app.webpush.PushErrorParser;
import app.webpush.WebPushService;
import pushdata.SubscriptionInfo;
import pushdata.UnsubscriptionInfo;

public final class PushDistributor {

    public static final String ACTION = "org.unifiedpush.android.connector.PUSH_EVENT";

    private final Context context;

    public PushDistributor(Context context) {
        this.context = context;
    }

    /** Registers the account: a fresh endpoint URL and a P-256 public key and auth secret for it; returns the endpoint. */
    public String subscribe(String userId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] auth = new byte[16];
        new SecureRandom().nextBytes(auth);
        String endpoint = "https://push.invalid/up/" + UUID.randomUUID();
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        SubscriptionInfo info = new SubscriptionInfo(endpoint,
                Base64.encodeToString(pair.getPublic().getEncoded(), flags), Base64.encodeToString(auth, flags));
        deliver(service -> service.onSubscribed(info, userId));
        return endpoint;
    }

    public void unsubscribe(String userId, String endpoint) {
        deliver(service -> service.onUnsubscribed(new UnsubscriptionInfo(endpoint), userId));
    }

    public void registrationChanged(String userId) {
        deliver(service -> service.onRegistrationUpdated(userId));
    }

    /** A failed registration, reported by its reason name as the distributor sends it. */
    public void fail(String userId, String reason) {
        deliver(service -> service.onError(PushErrorParser.parse(reason), userId));
    }

    private void deliver(Consumer<WebPushService> message) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                message.accept(((WebPushService.LocalBinder) binder).getService());
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
