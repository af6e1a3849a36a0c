/*
 * Starts the app inside one activity. onCreate initializes shared state in a fixed order,
 * registers a screen on/off receiver, publishes itself in the static instance and pushes a
 * DialogsActivity as the root of a ParentLayout fragment stack. Resume, pause, back,
 * activity-result and permission callbacks are forwarded to that stack, with BiometricAuth served
 * first on pause, result and destroy. Static helpers let other code reach the top fragment through
 * instance, which onDestroy clears only while it still points at this activity.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import org.telegram.messenger.AppContext;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.ScreenStateReceiver;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.ParentLayout;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.BiometricAuth;

/**
 * The app's start: the activity the launcher opens. It sets up the application context, signs the
 * selected account in, prepares the theme and notifications, listens for the screen turning on
 * and off, and hosts the fragment stack with the chats list as its first screen.
 */
public class LaunchActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only if it still refers to this activity, so a
     * newer activity created before the old one is destroyed keeps its reference.
     */
    public static LaunchActivity instance;

    private ParentLayout mainLayout;
    private ScreenStateReceiver screenStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before every call below, so each of them already finds
        // the application context initialized.
        AppContext.init(getApplicationContext());
        // Window features have to be requested before content is set; here the request also comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        UserConfig.getInstance(UserConfig.selectedAccount).loadConfig();
        Theme.createCommonResources(this);
        NotificationCenter.getGlobalInstance();

        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The registerReceiver overload taking RECEIVER_NOT_EXPORTED is used from API 33; older
        // releases use the two-argument form. The receiver is unregistered in onDestroy.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenStateReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenStateReceiver, filter);
        }

        // Published before the first fragment is presented, so the static helpers can already
        // reach this activity while that fragment is being set up.
        instance = this;
        mainLayout = new ParentLayout(this);
        setContentView(mainLayout);
        app.insets.InsetsCallbacks.install(mainLayout);
        mainLayout.presentFragment(new DialogsActivity(null), false, true);
    }

    public ParentLayout getMainLayout() {
        return mainLayout;
    }

    /** Opens {@code fragment} on top of the stack. */
    public boolean presentFragment(BaseFragment fragment) {
        // Returns false instead of throwing when the layout has not been built yet.
        return mainLayout != null && mainLayout.presentFragment(fragment, false, false);
    }

    /** The fragment on top of the running app's stack, or null. */
    public static BaseFragment getLastFragment() {
        LaunchActivity activity = instance;
        return activity != null && activity.mainLayout != null ? activity.mainLayout.getLastFragment() : null;
    }

    /**
     * The topmost fragment that can still show something: not finished and attached to a live
     * activity; null when there is none.
     */
    public static BaseFragment getSafeLastFragment() {
        LaunchActivity activity = instance;
        // A finishing or destroyed activity gives null even if its stack still holds fragments.
        if (activity == null || activity.mainLayout == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        java.util.List<BaseFragment> stack = activity.mainLayout.getFragmentStack();
        // Walks from the top down, skipping finished fragments and those without a parent
        // activity, so the answer may lie below the top of the stack.
        for (int i = stack.size() - 1; i >= 0; i--) {
            BaseFragment fragment = stack.get(i);
            if (!fragment.isFinished && fragment.getParentActivity() != null) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause rely on onCreate having set mainLayout; neither checks it for null.
        mainLayout.onResume();
        org.telegram.utils.twidget.WidgetCache.setPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // BiometricAuth gets the pause before the fragment stack does.
        BiometricAuth.cancelOnPause(this);
        mainLayout.onPause();
        org.telegram.utils.twidget.WidgetCache.setPaused(true);
    }

    @Override
    public void onBackPressed() {
        // The stack handles back first; the activity's default handling runs only when the stack
        // returns false.
        if (!mainLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that BiometricAuth reports as handled is not passed on to the top fragment.
        if (BiometricAuth.handleActivityResult(this, requestCode, resultCode)) {
            return;
        }
        BaseFragment fragment = mainLayout.getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the top fragment receives the permission result.
        BaseFragment fragment = mainLayout.getLastFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        BiometricAuth.cancelForActivity(this);
        if (screenStateReceiver != null) {
            // The field is nulled after unregistering, so the null check above prevents a second
            // unregister.
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }
        // The stack is closed before instance is cleared and before super.onDestroy.
        if (mainLayout != null) {
            mainLayout.closeAllFragments();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
