/*
 * Provides a base for an in-app bound web push service. onBind hands out a LocalBinder whose
 * getService returns the service only to callers running under the app's own uid. Subclasses
 * implement callbacks for subscription, registration updates, unsubscription and errors.
 * requireInstance only checks that its argument is non-null. Companion holds no state; its public
 * constructor takes a Kotlin default-constructor marker and delegates to the private one.
 */
package app.webpush;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import pushdata.SubscriptionInfo;
import pushdata.UnsubscriptionInfo;

public abstract class WebPushService extends Service {

    public static final Companion companion = new Companion((DefaultConstructorMarker) null);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and each binder is an inner instance tied to this service.
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {

        // Only callers running under this app's uid may obtain the service
        public final WebPushService getService() {
            if (Binder.getCallingUid() == Process.myUid()) {
                return WebPushService.this;
            }

            throw new SecurityException("Binding allowed only within the app");
        }
    }

    public abstract void onSubscribed(SubscriptionInfo subscriptionInfo, String userId);

    public abstract void onRegistrationUpdated(String userId);

    public abstract void onUnsubscribed(UnsubscriptionInfo unsubscriptionInfo, String userId);

    public abstract void onError(PushErrorType errorType, String message);


    public void requireInstance(String instance) {
        // The Kotlin intrinsic throws when instance is null.
        Intrinsics.checkNotNullParameter(instance, "instance");
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
