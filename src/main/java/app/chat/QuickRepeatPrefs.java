/*
 * Stores a repeat flag for each dialog in that account's main settings, under "quickRepeatDialog_"
 * followed by the dialog id. A dialog with no stored flag falls back to the global
 * "quickRepeatButton" flag, which defaults to false. Values written through setRepeatEnabled are
 * also kept in memory in a map from account to dialog id to Boolean, and isRepeatEnabled checks
 * that map first. Values read from preferences are not added to the map. The outer map and each
 * per-account map are locked separately.
 */
package app.chat;

import java.util.HashMap;

import org.telegram.messenger.MessagesController;

public final class QuickRepeatPrefs {
   public static final QuickRepeatPrefs INSTANCE = new QuickRepeatPrefs();
   /** Per-account maps of dialog id to repeat flag. */
   private static final HashMap cache = new HashMap();

   private QuickRepeatPrefs() {
   }

   public static final boolean isQuickRepeatEnabled() {
      return MessagesController.getGlobalMainSettings().getBoolean("quickRepeatButton", false);
   }

   public static final boolean isRepeatEnabled(int account, long dialogId) {
      HashMap dialogCache = INSTANCE.getDialogCache(account);
      synchronized(dialogCache) {
         Boolean cached = (Boolean)dialogCache.get(dialogId);
         if (cached != null) {
            return cached;
         }
      }

      // On a cache miss, a dialog never set through this class follows the current global flag, so
      // changing the global flag changes its result.
      return MessagesController.getMainSettings(account).getBoolean("quickRepeatDialog_" + dialogId, isQuickRepeatEnabled());
   }

   public static final void setRepeatEnabled(int account, long dialogId, boolean enabled) {
      // apply() writes to disk asynchronously, but the in-memory value is visible at once, and the
      // cache entry below makes later reads skip the preference lookup entirely.
      MessagesController.getMainSettings(account).edit().putBoolean("quickRepeatDialog_" + dialogId, enabled).apply();
      HashMap dialogCache = INSTANCE.getDialogCache(account);
      synchronized(dialogCache) {
         dialogCache.put(dialogId, enabled);
      }
   }

   public static final boolean toggleRepeat(int account, long dialogId) {
      // Inverts the current effective value, whether it came from the cache, the stored flag or
      // the global default. For example, with nothing stored and the global flag false, the dialog
      // becomes true.
      boolean enabled = true;
      if (isRepeatEnabled(account, dialogId)) {
         enabled = false;
      }

      setRepeatEnabled(account, dialogId, enabled);
      return enabled;
   }

   /**
    * After clearing, reads fall back to preferences, which still hold every value written by
    * setRepeatEnabled, so only speed is lost.
    */
   public static final void clearCache() {
      synchronized(cache) {
         cache.clear();
      }
   }

   private final HashMap getDialogCache(int account) {
      // Creates the account's map under the outer lock so that two threads asking at once receive
      // the same map object.
      synchronized(cache) {
         HashMap dialogCache = (HashMap)cache.get(account);
         if (dialogCache == null) {
            dialogCache = new HashMap();
            cache.put(account, dialogCache);
         }

         return dialogCache;
      }
   }
}
