package org.telegram.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * The application context and the app-wide state the start sets up: whether the screen is on and
 * how many of the app's activities are in the foreground.
 */
public class AppContext {

    public static volatile Context applicationContext;
    /** Set by ScreenStateReceiver on SCREEN_ON / SCREEN_OFF. */
    public static volatile boolean screenOn = true;
    /** The quote-text setting: when set, replies keep no rich quote text. */
    public static boolean quoteTextDisabled;

    private static int resumedActivities;

    /** Called first by the start: keeps the application context and measures the display. */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean first = applicationContext == null;
        applicationContext = app;
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            screenOn = pm.isInteractive();
        }
        BuildFlags.init(app);
        AndroidUtilities.checkDisplaySize(app, null);
        LocaleController.getInstance();
        if (first && app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
                @Override public void onActivityPaused(Activity activity) { resumedActivities = Math.max(0, resumedActivities - 1); }
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        }
    }

    static boolean isForeground() {
        return resumedActivities > 0;
    }

    /** True for builds that are distributed outside the store. */
    public static boolean isStandalone() {
        return BuildFlags.STANDALONE;
    }

    public static boolean isQuoteTextDisabled() {
        return quoteTextDisabled;
    }
}
