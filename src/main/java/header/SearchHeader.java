package header;

import org.telegram.tgnet.TLRPC;

/**
 * What a search field shows in front of the query when the search is narrowed to one place.
 */
public final class SearchHeader {

    private SearchHeader() {
    }

    /**
     * A search scope: its icon and title (a chat's avatar instead of the icon once setChat is
     * called), an optional subtitle, the kind of search, and whether the user may remove it.
     */
    public static class Config {
        public final int iconResId;
        public final CharSequence title;
        public final CharSequence subtitle;
        public final int type;
        public TLRPC.Chat chat;
        public boolean removable = true;

        public Config(int iconResId, CharSequence title, CharSequence subtitle, int type) {
            this.iconResId = iconResId;
            this.title = title;
            this.subtitle = subtitle;
            this.type = type;
        }

        public void setChat(TLRPC.Chat chat) {
            this.chat = chat;
        }
    }
}
