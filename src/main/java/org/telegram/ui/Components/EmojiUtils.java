package org.telegram.ui.Components;

import org.telegram.messenger.PerformanceConfig;

/** Helpers for custom emoji in text. */
public class EmojiUtils {

    public static final int CACHE_TYPE_STATIC = 0;
    public static final int CACHE_TYPE_ANIMATED = 1;

    /** How custom emoji in text are cached: static frames on a reduced-performance device, else animated. */
    public static int getCacheType() {
        return PerformanceConfig.isReduced() ? CACHE_TYPE_STATIC : CACHE_TYPE_ANIMATED;
    }
}
