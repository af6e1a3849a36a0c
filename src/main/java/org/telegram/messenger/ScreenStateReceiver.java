/*
 * Reacts to screen-off and screen-on broadcasts by pausing or resuming the selected account's
 * connection and recording the state in AppContext.screenOn. It then posts a global
 * screenStateChanged notification.
 */
package org.telegram.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.telegram.tgnet.ConnectionsManager;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if (BuildFlags.logEnabled) {
                FileLog.d("screen off");
            }
            // Only the currently selected account's ConnectionsManager is paused here. No other
            // account's connection is touched.
            ConnectionsManager.getInstance(UserConfig.selectedAccount).setAppPaused(true, true);
            AppContext.screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            if (BuildFlags.logEnabled) {
                FileLog.d("screen on");
            }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).setAppPaused(false, true);
            AppContext.screenOn = true;
        }
        // This runs after either branch and also for any other action delivered here, so a
        // notification does not guarantee that screenOn changed.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.screenStateChanged);
    }
}
