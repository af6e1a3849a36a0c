/*
 * Finds dialogs whose title or user name carries a hashtag, matched case-insensitively, and opens
 * one of them or reports why it cannot. goToHashtag normalizes the requested tag and kind, then
 * scans every dialog from MessagesController. It extracts hashtags from the text returned by
 * getDialogName and classifies each hit with dialogKind. A single result is opened through
 * openDialog; no result or several results produce a message through showBulletin. With neither
 * tag nor kind given, showTaggedDialogs instead builds a summary of every hashtag and the dialog
 * kinds that carry it.
 */
package app.chat;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ResourceIds;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.LocaleController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ChatFragment;

public final class GotoHashtag {
    /**
     * Singleton whose constructor is private; the static entry point routes every helper call
     * through it.
     */
    public static final GotoHashtag instance = new GotoHashtag();
    /**
     * A hashtag is '#' followed by one or more ASCII letters, digits or underscores, so "Team
     * #Ops_2!" yields "#Ops_2". Any other character, including non-ASCII letters, ends the match.
     */
    private static final Regex hashtagPattern = new Regex("#[A-Za-z0-9_]+");

    /**
     * Pairs a matched dialog with the kind string from dialogKind, so results can be filtered by
     * kind and their kinds listed in the ambiguity message.
     */
    private static final class TaggedDialog {
        private final TLRPC.Dialog dialog;
        private final String tagType;

        public TaggedDialog(TLRPC.Dialog dialog, String type) {
            this.dialog = dialog;
            this.tagType = type;
        }

        public final TLRPC.Dialog getDialog() {
            return this.dialog;
        }

        public final String getTagType() {
            return this.tagType;
        }
    }

    private GotoHashtag() {
    }

    /**
     * Positive ids are users; otherwise the chat is looked up by the negated id. Forum is tested
     * before megagroup and megagroup before channel, so each chat gets exactly one kind. Null
     * means the chat is not loaded, and callers then skip the dialog. These strings are what a
     * caller's type argument must equal exactly.
     */
    private final String dialogKind(int currentAccount, TLRPC.Dialog dialog) {
        if (dialog.id > 0) {
            return "user";
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(Long.valueOf(-dialog.id));
        if (chat == null) {
            return null;
        }
        if (ChatObject.isForum(chat)) {
            return "forum";
        }
        if (chat.megagroup) {
            return "supergroup";
        }
        return ChatObject.isChannel(chat) ? "channel" : "basic";
    }

    private final String formatString(int resId, Object... args) {
        // Passes a copy of the varargs array to LocaleController's resource formatter.
        return LocaleController.formatString(resId, Arrays.copyOf(args, args.length));
    }

    /**
     * Users go in as user_id and chats as chat_id with the sign removed, so dialog -100 becomes
     * chat_id 100. Presenting from the top fragment returns that call's result; the activity
     * fallback always reports true; with neither available the method returns false.
     */
    private final boolean openDialog(TLRPC.Dialog dialog, String tag, String type) {
        long did = dialog.id;
        Bundle args = new Bundle();
        if (did > 0) {
            args.putLong("user_id", did);
        } else {
            args.putLong("chat_id", -did);
        }
        FileLog.d("GoTo: opening #" + tag + " " + (type == null ? "*" : type) + " -> dialog " + did);
        ChatFragment chat = new ChatFragment(args);
        BaseFragment fragment = LaunchActivity.getLastFragment();
        if (fragment != null) {
            return fragment.presentFragment(chat);
        }
        LaunchActivity launchActivity = LaunchActivity.instance;
        if (launchActivity != null) {
            launchActivity.presentFragment(chat);
            return true;
        }
        FileLog.w("GoTo: no activity to open #" + tag);
        return false;
    }

    /**
     * Opens the single dialog whose title carries the given hashtag (and kind, if given).
     * With neither tag nor kind, lists all tagged dialogs instead.
     */
    public static final boolean goToHashtag(int currentAccount, String rawTag, String rawType) {
        // Both inputs are trimmed and lowercased with Locale.US, and one leading '#' is stripped
        // from the tag. An empty result becomes null, so " #Ops " gives "ops" and "#" gives null.
        String normalizedType = null;
        String tag = rawTag == null ? null : StringsKt.trim(rawTag).toString();
        if (tag != null) {
            String normalizedTag = StringsKt.removePrefix(tag, "#");
            normalizedTag = normalizedTag.toLowerCase(Locale.US);
            if (normalizedTag.length() <= 0) {
                normalizedTag = null;
            }
            tag = normalizedTag;
        }

        String type = rawType == null ? null : StringsKt.trim(rawType).toString();
        if (type != null) {
            String lowerCase = type.toLowerCase(Locale.US);
            if (lowerCase.length() > 0) {
                normalizedType = lowerCase;
            }
        }
        type = normalizedType;

        // Nothing to search for, so the listing is shown instead, and false is returned because no
        // chat was opened.
        if (tag == null && type == null) {
            GotoHashtag.instance.showTaggedDialogs(currentAccount);
            return false;
        }
        // Only a kind was given, so the tag defaults to "goto"; type "channel" therefore looks for
        // a channel titled with #goto.
        if (tag == null) {
            tag = "goto";
        }
        List<TaggedDialog> allDialogs = new ArrayList();
        ArrayList<TLRPC.Dialog> dialogs = MessagesController.getInstance(currentAccount).getAllDialogs();
        // Each dialog is added at most once, because the inner loop stops at the first matching
        // hashtag. Dialogs whose kind cannot be determined are dropped.
        for (TLRPC.Dialog dialog : dialogs) {
            String name = GotoHashtag.instance.getDialogName(currentAccount, dialog);
            if (name == null) {
                continue;
            } else {
                for (Iterator<MatchResult> matches = hashtagPattern.findAll(name, 0).iterator(); matches.hasNext(); ) {
                    MatchResult mr = matches.next();
                    // drop leading '#'
                    String found = mr.getValue().substring(1);
                    found = found.toLowerCase(Locale.US);
                    if (found.equals(tag)) {
                        String dtype = GotoHashtag.instance.dialogKind(currentAccount, dialog);
                        if (dtype == null) {
                            break;
                        }
                        allDialogs.add(new TaggedDialog(dialog, dtype));
                        break;
                    }
                }
            }
        }

        List<TaggedDialog> matchingDialogs;

        // Kinds are compared as exact strings, so an unrecognized type such as "group" matches
        // nothing and falls into the not-found message.
        if (type == null) {
            matchingDialogs = allDialogs;
        } else {
            List<TaggedDialog> typedDialogs = new ArrayList();
            for (TaggedDialog dd : allDialogs) {
                if (dd.getTagType().equals(type)) {
                    typedDialogs.add(dd);
                }
            }
            matchingDialogs = typedDialogs;
        }

        // When a kind is given, several matches are not ambiguous: the first in getAllDialogs
        // order is opened. Without a kind, two or more matches show their kinds instead, for
        // example "supergroup, channel".
        if (matchingDialogs.isEmpty()) {
            String typeStr = type == null ? "any" : type;
            GotoHashtag.instance.showBulletin(GotoHashtag.instance.formatString(R.string.gotoNotFound, tag, typeStr));
            return false;
        } else if (type == null && matchingDialogs.size() > 1) {
            String kinds = CollectionsKt.joinToString(matchingDialogs, ", ", "", "", -1, "...", it -> it.getTagType());
            GotoHashtag.instance.showBulletin(GotoHashtag.instance.formatString(R.string.gotoAmbiguous, tag, kinds));
            return false;
        } else {
            TaggedDialog target = matchingDialogs.get(0);
            return GotoHashtag.instance.openDialog(target.getDialog(), tag, type);
        }
    }

    /**
     * Without a visible fragment the message is only written to the log.
     */
    private final void showBulletin(String message) {
        BaseFragment fragment = LaunchActivity.getLastFragment();
        if (fragment == null) {
            FileLog.w("GoTo: " + message + " (no fragment to show bulletin)");
        } else {
            BulletinFactory.of(fragment).createTextBulletin(message).show();
        }
    }

    /**
     * Maps each lowercased hashtag to the kinds of the dialogs that carry it. The linked
     * collections keep first-seen order. Unlike goToHashtag, every hashtag in a title is counted,
     * and the kind is resolved before scanning, so dialogs with unknown kinds contribute no tags.
     */
    private final void showTaggedDialogs(int currentAccount) {
        Map<String, Set<String>> kindsByTag = new LinkedHashMap();
        ArrayList<TLRPC.Dialog> dialogs = MessagesController.getInstance(currentAccount).getAllDialogs();
        for (TLRPC.Dialog dialog : dialogs) {
            String name = getDialogName(currentAccount, dialog);
            if (name == null) {
                continue;
            }
            String dtype = dialogKind(currentAccount, dialog);
            if (dtype == null) {
                continue;
            } else {
                for (Iterator<MatchResult> matches = hashtagPattern.findAll(name, 0).iterator(); matches.hasNext(); ) {
                    MatchResult mr = matches.next();
                    String found = mr.getValue().substring(1);
                    found = found.toLowerCase(Locale.US);
                    Set<String> dtypes = kindsByTag.get(found);
                    if (dtypes == null) {
                        dtypes = new LinkedHashSet();
                        kindsByTag.put(found, dtypes);
                    }
                    dtypes.add(dtype);
                }
            }
        }
        if (kindsByTag.isEmpty()) {
            FileLog.w("GoTo: no tagged dialogs found");
            return;
        }
        Set<Map.Entry<String, Set<String>>> entries = kindsByTag.entrySet();
        // Produces text such as "#ops: channel, basic; #goto: user".
        String text = CollectionsKt.joinToString(entries, "; ", "", "", -1, "...", entry -> {
            String hashtag = entry.getKey();
            Set<String> types = entry.getValue();
            return "#" + hashtag + ": " + CollectionsKt.joinToString(CollectionsKt.toList(types), ", ", "", "", -1, "...", null);
        });
        // With no fragment the summary goes only to the debug log. If the fragment cannot show a
        // bulletin, nothing is displayed.
        BaseFragment fragment = LaunchActivity.getLastFragment();
        if (fragment == null) {
            FileLog.d("GoTo: " + text);
        } else if (BulletinFactory.canShowBulletin(fragment)) {
            BulletinFactory.of(fragment).createSimpleBulletin(ResourceIds.bulletinIcon, formatString(R.string.gotoTaggedDialogs, text)).show();
        }
    }

    /**
     * Supplies the text scanned for hashtags: the user's name from UserObject for positive ids,
     * otherwise the chat title. Returns null when the user or chat is not in the controller's
     * cache.
     */
    private final String getDialogName(int currentAccount, TLRPC.Dialog dialog) {
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        long did = dialog.id;
        if (did > 0) {
            TLRPC.User user = messagesController.getUser(did);
            if (user == null) {
                return null;
            }
            return UserObject.getUserName(user);
        }
        TLRPC.Chat chat = messagesController.getChat(-dialog.id);
        return chat == null ? null : chat.title;
    }
}
