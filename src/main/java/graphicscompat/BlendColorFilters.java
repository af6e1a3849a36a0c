package graphicscompat;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * A colour filter with a blend mode: a BlendModeColorFilter where the device has it, else the
 * PorterDuff filter of the same mode (modes without one fall back to SRC_IN). Returned as Object
 * so callers on old devices never load the newer class.
 */
public final class BlendColorFilters {

    private BlendColorFilters() {
    }

    public static Object create(int color, BlendMode mode) {
        if (BlendColorFilterSupport.isSupported()) {
            return new BlendModeColorFilter(color, mode);
        }
        PorterDuff.Mode porterDuff;
        switch (mode) {
            case SRC_OVER: porterDuff = PorterDuff.Mode.SRC_OVER; break;
            case SRC_ATOP: porterDuff = PorterDuff.Mode.SRC_ATOP; break;
            case MULTIPLY: porterDuff = PorterDuff.Mode.MULTIPLY; break;
            case SCREEN: porterDuff = PorterDuff.Mode.SCREEN; break;
            case OVERLAY: porterDuff = PorterDuff.Mode.OVERLAY; break;
            case PLUS: porterDuff = PorterDuff.Mode.ADD; break;
            default: porterDuff = PorterDuff.Mode.SRC_IN; break;
        }
        return new PorterDuffColorFilter(color, porterDuff);
    }
}
