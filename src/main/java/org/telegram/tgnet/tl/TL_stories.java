package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

/** Placement of an area on a story or card face: centre and size in percent, rotation in degrees. */
public class TL_stories {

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
