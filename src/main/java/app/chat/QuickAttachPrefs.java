/*
 * Reads three quick-attach flags from the global main settings. Each flag has its own default:
 * quick attach and send immediately are on unless stored as false, and newest first is off unless
 * stored as true. Nothing in this class writes these flags.
 */
package app.chat;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import org.telegram.messenger.MessagesController;

public final class QuickAttachPrefs {
   public static final QuickAttachPrefs INSTANCE = new QuickAttachPrefs();

   private QuickAttachPrefs() {
   }

   public static final boolean isQuickAttachEnabled() {
      return getPreferences().getBoolean("quickAttach", true);
   }

   public static final boolean isNewestFirst() {
      return getPreferences().getBoolean("quickAttachNewestFirst", false);
   }

   public static final boolean isSendImmediately() {
      return getPreferences().getBoolean("quickAttachSendImmediately", true);
   }

   public static final SharedPreferences getPreferences() {
      SharedPreferences preferences = MessagesController.getGlobalMainSettings();
      // Throws at once if the settings object is null, so every getter above can call getBoolean
      // on the result without a check.
      Intrinsics.checkNotNullExpressionValue(preferences, "getGlobalMainSettings(...)");
      return preferences;
   }
}
