package org.telegram.messenger;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's strings (from its resources) and the current locale's number formats and direction.
 */
public class LocaleController {

    /** True when the current locale is written right to left. */
    public static boolean isRTL;

    private static volatile LocaleController instance;

    private final Locale currentLocale;

    private LocaleController() {
        Context context = AppContext.applicationContext;
        currentLocale = context != null ? context.getResources().getConfiguration().getLocales().get(0) : Locale.getDefault();
        isRTL = TextUtils.getLayoutDirectionFromLocale(currentLocale) == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    public static LocaleController getInstance() {
        LocaleController local = instance;
        if (local == null) {
            synchronized (LocaleController.class) {
                local = instance;
                if (local == null) {
                    instance = local = new LocaleController();
                }
            }
        }
        return local;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    private static Resources resources() {
        getInstance();
        return AppContext.applicationContext.getResources();
    }

    /** The text of the string resource res (an R.string id). */
    public static String getString(int res) {
        return resources().getString(res);
    }

    /** The string res with args put into its %1$s, %2$d... places, in the current locale. */
    public static String formatString(int res, Object... args) {
        return String.format(getInstance().currentLocale, getString(res), args);
    }

    /** The plural string named key (a plurals resource) for count, with count put in its %d. */
    public static String formatPluralString(String key, int count, Object... args) {
        Resources res = resources();
        int id = res.getIdentifier(key, "plurals", AppContext.applicationContext.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("plurals/" + key);
        }
        Object[] all = new Object[args.length + 1];
        all[0] = count;
        System.arraycopy(args, 0, all, 1, args.length);
        return res.getQuantityString(id, count, all);
    }

    /**
     * A count in short form: 999, 1.2K, 15K, 3.4M. When rounded is given, rounded[0] receives the
     * number the short form stands for.
     */
    public static String formatShortNumber(int number, int[] rounded) {
        String[] suffixes = {"", "K", "M", "B"};
        int level = 0;
        double value = number;
        while (Math.abs(value) >= 1000 && level < suffixes.length - 1) {
            value /= 1000;
            level++;
        }
        String text;
        if (level == 0) {
            text = Integer.toString(number);
        } else if (Math.abs(value) < 10 && (int) (value * 10) % 10 != 0) {
            value = Math.floor(value * 10) / 10;
            text = String.format(Locale.US, "%.1f%s", value, suffixes[level]);
        } else {
            value = Math.floor(value);
            text = (int) value + suffixes[level];
        }
        if (rounded != null) {
            rounded[0] = (int) (value * Math.pow(1000, level));
        }
        return text;
    }
}
