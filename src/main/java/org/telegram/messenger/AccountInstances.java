/*
 * Gives one entry point per account index to that account's controllers and settings. Instances
 * are created lazily and cached in a fixed array. Each getter just forwards the stored index to
 * the target class's own per-index getInstance, so all callers for an account share the same
 * objects.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import org.telegram.tgnet.ConnectionsManager;

public class AccountInstances {

    /**
     * There is one slot per account index 0-89; an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static volatile AccountInstances[] instances = new AccountInstances[90];

    private int accountNum;

    /**
     * Calling the constructor directly creates an instance outside the cache.
     */
    public AccountInstances(int num){
        accountNum = num;
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the re-read under the
     * class lock stops two threads from both creating an instance for the same index.
     */
    public static AccountInstances getInstance(int num){
        AccountInstances localInstance = instances[num];
        if (localInstance == null) {
            synchronized (AccountInstances.class) {
                localInstance = instances[num];
                if (localInstance == null) {
                    instances[num] = localInstance = new AccountInstances(num);
                }
            }
        }
        return localInstance;
    }

    public MessagesStorage getMessagesStorage(){
        return MessagesStorage.getInstance(accountNum);
    }
    public ConnectionsManager getConnectionsManager(){
        return ConnectionsManager.getInstance(accountNum);
    }
    public UserConfig getUserConfig(){
        return UserConfig.getInstance(accountNum);
    }
    public int getCurrentAccount(){ return accountNum; }
    public NotificationsController getNotificationsController(){ return NotificationsController.getInstance(accountNum); }
    public DownloadController getDownloadController(){ return DownloadController.getInstance(accountNum); }
    public LocationController getLocationController(){ return LocationController.getInstance(accountNum); }
    public ContactsController getContactsController(){ return ContactsController.getInstance(accountNum); }
    public MediaDataController getMediaDataController(){ return MediaDataController.getInstance(accountNum); }
    public FileLoader getFileLoader(){ return FileLoader.getInstance(accountNum); }
    /**
     * Getter names here and below do not always match their return types (this one returns
     * ChatInviteImporterManager), so rely on the declared type.
     */
    public ChatInviteImporterManager getChatsController(){ return ChatInviteImporterManager.getInstance(accountNum); }
    public MessagesController getMessagesController(){ return MessagesController.getInstance(accountNum); }
    public SendMessagesHelper getSendMessagesHelper(){ return SendMessagesHelper.getInstance(accountNum); }
    public NotificationCenter getPhotoCache(){ return NotificationCenter.getInstance(accountNum); }
    public ChatsController getDraftsManager() { return ChatsController.getInstance(accountNum); }
    public SharedPreferences getMainSettings(){ return MessagesController.getMainSettings(accountNum); }
    public SharedPrefsHolder getStickersManager(){ return SharedPrefsHolder.getInstance(accountNum); }
    public PhotoCache getSomeManager() { return PhotoCache.getInstance(accountNum); }
    public DraftsManager getSomeHelper(){ return DraftsManager.getInstance(accountNum); }
    /**
     * Returns the same UserConfig instance as getUserConfig.
     */
    public UserConfig getSomeStore() { return UserConfig.getInstance(accountNum); }
}
