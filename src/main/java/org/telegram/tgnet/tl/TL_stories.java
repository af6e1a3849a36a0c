package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Stories, and the placement of an area on a story or card face. */
public class TL_stories {

    public static class StoryItem extends TLObject {
        public int id;
        public int date;
        public String caption;
        public TLRPC.MessageMedia media;
    }

    public static class peerStories extends TLObject {
        public ArrayList<StoryItem> stories = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
    }

    /** A peer's active stories, oldest first. */
    public static class getPeerStories extends TLMethod<peerStories> {
        public TLRPC.InputPeer peer;
    }

    /** Centre and size in percent, rotation in degrees. */
    public static abstract class MediaAreaCoordinates extends TLObject {
        public double x;
        public double y;
        public double w;
        public double h;
        public double rotation;
    }

    public static class TL_mediaAreaCoordinates extends MediaAreaCoordinates {
    }
}
