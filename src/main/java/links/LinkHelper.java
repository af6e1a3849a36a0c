package links;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;

/**
 * Opens links: the app's own peer links (https://linkHost/name, tg://resolve?domain=name) open
 * the peer's profile in the app, anything else goes to the system.
 */
public final class LinkHelper {

    private LinkHelper() {
    }

    /**
     * The public name an internal link points at, or null when the link is not one.
     */
    public static String extractSlug(String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        Uri uri = Uri.parse(link.trim());
        String scheme = uri.getScheme();
        if ("tg".equalsIgnoreCase(scheme)) {
            return "resolve".equalsIgnoreCase(uri.getHost()) ? emptyToNull(uri.getQueryParameter("domain")) : null;
        }
        String host;
        String path;
        if (scheme == null) {
            String text = link.trim();
            int slash = text.indexOf('/');
            host = slash < 0 ? text : text.substring(0, slash);
            path = slash < 0 ? "" : text.substring(slash);
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            host = uri.getHost();
            path = uri.getPath();
        } else {
            return null;
        }
        String linkHost = MessagesController.getInstance(UserConfig.selectedAccount).linkHost;
        if (host == null || TextUtils.isEmpty(linkHost) || !host.equalsIgnoreCase(linkHost) && !host.equalsIgnoreCase("www." + linkHost)) {
            return null;
        }
        if (path == null) {
            return null;
        }
        String[] segments = path.split("/");
        for (String segment : segments) {
            if (!segment.isEmpty()) {
                int query = segment.indexOf('?');
                return emptyToNull(query >= 0 ? segment.substring(0, query) : segment);
            }
        }
        return null;
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    /**
     * Opens a link in the app when it is an internal one, otherwise in the system.
     */
    public static void handleLink(Activity activity, String link) {
        openUrlConfirmed(activity, link, true, false);
    }

    public static void openUrl(Context context, String url) {
        openUrlConfirmed(context, url, true, !(context instanceof Activity));
    }

    /**
     * Opens url without asking first. With openInternal an internal link opens the peer's profile
     * on the top fragment; newTask starts the system handler in a new task.
     */
    public static void openUrlConfirmed(Context context, String url, boolean openInternal, boolean newTask) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String slug = openInternal ? extractSlug(url) : null;
        BaseFragment fragment = slug != null ? LaunchActivity.getLastFragment() : null;
        if (fragment != null) {
            MessagesController.getInstance(fragment.getCurrentAccount()).getLinkResolver().resolve(slug, dialogId -> {
                if (dialogId != null && dialogId != 0 && dialogId != Long.MAX_VALUE && !fragment.isFinished) {
                    fragment.presentFragment(ProfileActivity.of(dialogId));
                } else {
                    startView(context, url, newTask);
                }
            });
            return;
        }
        startView(context, url, newTask);
    }

    private static void startView(Context context, String url, boolean newTask) {
        Uri uri = Uri.parse(url.contains("://") || url.startsWith("tg:") ? url : "https://" + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }
}
