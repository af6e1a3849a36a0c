package org.telegram.ui.ActionBar;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.Stories.StoryViewer;

/**
 * One screen of the app. It lives on a {@link ParentLayout} (the fragment stack): the stack calls
 * onFragmentCreate, builds its action bar and view (createView), and calls onResume/onPause while
 * it is on top and onFragmentDestroy when it is closed.
 */
public abstract class BaseFragment {

    private static int lastClassGuid;

    /** How {@link #showAsSheet} shows a fragment: over a dimmed screen, and full height or not. */
    public static class SheetParams {
        public boolean dimmed = true;
        public boolean fullScreen;
    }

    public ActionBar actionBar;
    public View fragmentView;
    public int currentAccount = UserConfig.selectedAccount;
    public Bundle arguments;
    public final int classGuid = ++lastClassGuid;
    public boolean isFinished;
    public boolean hasOwnBackground;
    protected ParentLayout parentLayout;
    protected Theme.ResourcesProvider resourceProvider;
    protected Dialog visibleDialog;
    private StoryViewer storyViewer;
    private boolean paused = true;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    // === LIFECYCLE ===

    public abstract View createView(Context context);

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
        dismissCurrentDialog();
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Returns false to keep the fragment open (back handled here); {@code click} false only asks. */
    public boolean onBackPressed(boolean click) {
        return true;
    }

    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
    }

    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    /** An animation that replaces the stack's default transition; it must run {@code callback} when done. */
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        return null;
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResultFragment(int requestCode, int resultCode, android.content.Intent data) {
    }

    /**
     * Theme colours changed (the stack passes the theme refresh on): the fragment repaints what it
     * coloured itself; views bound through ThemeColorHelper are refreshed by the walk itself.
     */
    public void onThemeColorsChanged() {
        if (actionBar != null) {
            actionBar.updateColors();
        }
    }

    /** Drops the views, so the next time the fragment is shown createView builds them again. */
    public void clearViews() {
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
            fragmentView = null;
        }
        if (actionBar != null) {
            ViewGroup parent = (ViewGroup) actionBar.getParent();
            if (parent != null) {
                parent.removeView(actionBar);
            }
            actionBar = null;
        }
    }

    public ActionBar createActionBar(Context context) {
        return new ActionBar(context, getResourceProvider());
    }

    // === STACK ===

    public void setParentLayout(ParentLayout layout) {
        if (parentLayout == layout) {
            return;
        }
        parentLayout = layout;
        if (fragmentView != null && layout != null && fragmentView.getContext() != layout.getContext()) {
            clearViews();
        }
    }

    public ParentLayout getParentLayout() {
        return parentLayout;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment, false, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast, false);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        if (isFinished || parentLayout == null) {
            return;
        }
        parentLayout.closeLastFragment(animated, this);
    }

    public void removeSelfFromStack() {
        if (isFinished || parentLayout == null) {
            return;
        }
        parentLayout.removeFragmentFromStack(this);
    }

    /** Shows {@code fragment} on its own stack inside a bottom sheet over this screen. */
    public void showAsSheet(BaseFragment fragment, SheetParams params) {
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        BottomSheet sheet = new BottomSheet(activity, true, getResourceProvider());
        ParentLayout layout = new ParentLayout(activity);
        layout.setOnAllFragmentsClosed(sheet::dismiss);
        sheet.setDimBehind(params == null || params.dimmed);
        int height = params != null && params.fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (AndroidUtilities.displaySize.y * 0.85f);
        sheet.setCustomView(layout, height);
        sheet.setOnDismissListener(d -> layout.closeAllFragments());
        if (layout.presentFragment(fragment, false, true)) {
            showDialog(sheet);
        }
    }

    /** The fragment's story viewer, made at the first use. */
    public StoryViewer getOrCreateStoryViewer() {
        if (storyViewer == null) {
            storyViewer = new StoryViewer(this);
        }
        return storyViewer;
    }

    // === CONTEXT, ACCOUNT, THEME ===

    public Activity getParentActivity() {
        return parentLayout != null ? AndroidUtilities.findActivity(parentLayout.getContext()) : null;
    }

    public Context getContext() {
        Activity activity = getParentActivity();
        if (activity != null) {
            return activity;
        }
        return parentLayout != null ? parentLayout.getContext() : null;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return resourceProvider;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public void setHasOwnBackground(boolean value) {
        hasOwnBackground = value;
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    // === DIALOGS ===

    /** Shows the dialog over this fragment; returns it, or null when the fragment can't show one now. */
    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || parentLayout == null || isFinished) {
            return null;
        }
        Activity activity = getParentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        dismissCurrentDialog();
        try {
            dialog.show();
        } catch (Exception e) {
            return null;
        }
        visibleDialog = dialog;
        return dialog;
    }

    public void dismissCurrentDialog() {
        if (visibleDialog != null) {
            if (visibleDialog.isShowing()) {
                visibleDialog.dismiss();
            }
            visibleDialog = null;
        }
    }

    // === WINDOW ===

    /** True when the fragment draws under the system bars and takes their sizes through onInsets. */
    public boolean isSupportEdgeToEdge() {
        return false;
    }

    public void onInsets(int left, int top, int right, int bottom) {
    }

    /** Gets the window insets of the fragment's view: passes the bars and keyboard sizes to onInsets. */
    public WindowInsetsCompat onInsetsInternal(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        onInsets(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        return insets;
    }

    /** Light status bar icons while this fragment shows: when its action bar is light. */
    public boolean isLightStatusBar() {
        int color = actionBar != null ? actionBar.getBackgroundColor() : getThemedColor(Theme.key_windowBackgroundWhite);
        return AndroidUtilities.computePerceivedBrightness(color) > 0.721f;
    }

    public int getNavigationBarColor() {
        return getThemedColor(Theme.key_windowBackgroundGray);
    }

    /** Whether the stack paints the navigation bar area in getNavigationBarColor under an edge-to-edge fragment. */
    public boolean drawEdgeNavigationBar() {
        return true;
    }

    public boolean canBeginSlide() {
        return true;
    }

    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }
}
