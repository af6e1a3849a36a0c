/*
 * Parses one JSON request, reads its kind, locale, value and opts, and dispatches to a matching
 * android.icu formatter, keeping no state between calls. Date kinds go through createDateFormat,
 * which picks a style-based format or builds a skeleton from field options, with hourPattern
 * supplying the hour letter. The relative kind may first try formatAbsoluteRelative for word forms
 * before falling back to the numeric form. Any exception thrown while parsing or formatting is
 * caught by the single outer handler.
 */
package org.telegram.utils.twidget;

import android.icu.text.Collator;
import android.icu.text.DateFormat;
import android.icu.text.ListFormatter;
import android.icu.text.NumberFormat;
import android.icu.text.PluralRules;
import android.icu.text.RelativeDateTimeFormatter;
import android.icu.util.Currency;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formats Intl-style requests (numbers, plurals, relative times, dates, lists, case
 * mapping and collation) with the platform ICU ({@code android.icu}). Returns an empty
 * string below API 24 (below API 26 for lists), for unknown kinds and on errors.
 * <p>
 * Option-sensitive kinds (number, list, relative, and date-time with explicit fields) are
 * formatted against the caller's {@code opts}; date-time with no fields defaults to
 * date+time on {@code toLocaleString}, time-only on {@code toLocaleTimeString} and
 * date-only otherwise.
 */
abstract class IntlFormatter {

    static String formatIntl(String argsJson) {
        if (Build.VERSION.SDK_INT < 24) return "";
        try {
            // A malformed argsJson makes this constructor throw, and the outer catch turns that
            // into the empty result.
            JSONObject a = new JSONObject(argsJson);
            JSONObject opts = a.optJSONObject("opts");
            // A missing or non-object opts becomes an empty object, so every later opts lookup
            // returns its default instead of failing on null.
            if (opts == null) opts = new JSONObject();
            Object localeArg = a.opt("locale");
            String localeTag = "";
            // The locale may be a single tag or an array of tags; only the first array entry is
            // used, and any other type leaves the tag empty.
            if (localeArg instanceof String) localeTag = (String) localeArg;
            else if (localeArg instanceof JSONArray) localeTag = ((JSONArray) localeArg).optString(0, "");
            // An empty tag falls back to the device default locale.
            Locale locale = localeTag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(localeTag);
            String kind = a.optString("kind");
            // value defaults to 0 when it is absent or not numeric; the date kinds read it as
            // epoch milliseconds, while the list kind ignores it and reads the same key as an
            // array.
            double value = a.optDouble("value", 0);

            switch (kind) {
                case "dateMethod":
                case "date": {
                    DateFormat fmt = createDateFormat(opts, a.optString("method"), locale);
                    // The cast truncates fractional milliseconds toward zero, e.g. 1500.9 becomes
                    // 1500.
                    return fmt.format(new Date((long) value));
                }
                case "number": {
                    String style = opts.optString("style");
                    NumberFormat nf;
                    switch (style) {
                        case "percent":
                            nf = NumberFormat.getPercentInstance(locale);
                            break;
                        case "currency":
                            nf = NumberFormat.getCurrencyInstance(locale);
                            String currency = opts.optString("currency");
                            if (!currency.isEmpty()) {
                                try {
                                    // Currency.getInstance throws for an unknown code; the catch
                                    // keeps the locale's default currency instead of failing the
                                    // whole request.
                                    nf.setCurrency(Currency.getInstance(currency));
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        default:
                            nf = NumberFormat.getNumberInstance(locale);
                            break;
                    }
                    // Each digit and grouping setting is applied only when its key is present, so
                    // the locale defaults of the chosen instance stay otherwise.
                    if (opts.has("minimumFractionDigits")) nf.setMinimumFractionDigits(opts.optInt("minimumFractionDigits"));
                    if (opts.has("maximumFractionDigits")) nf.setMaximumFractionDigits(opts.optInt("maximumFractionDigits"));
                    if (opts.has("useGrouping")) nf.setGroupingUsed(opts.optBoolean("useGrouping"));
                    return nf.format(value);
                }
                case "plural":
                    // select returns the plural category keyword, e.g. one for value 1 and other
                    // for value 2 in English.
                    return PluralRules.forLocale(locale).select(value);
                case "list": {
                    if (Build.VERSION.SDK_INT < 26) return "";
                    JSONArray arr = a.optJSONArray("value");
                    List<String> items = new ArrayList<>();
                    if (arr != null) {
                        // Each element is stringified, so non-string entries such as numbers are
                        // listed as their text form.
                        for (int i = 0; i < arr.length(); i++) items.add(String.valueOf(arr.opt(i)));
                    }
                    return ListFormatter.getInstance(locale).format(items);
                }
                case "relative": {
                    String unit = a.optString("unit", "second");
                    // A trailing s is stripped so plural unit names match the singular cases, e.g.
                    // days becomes day; any unit not matched below falls to SECONDS.
                    if (unit.endsWith("s")) unit = unit.substring(0, unit.length() - 1);
                    RelativeDateTimeFormatter.RelativeUnit relUnit;
                    switch (unit) {
                        case "year":
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.YEARS;
                            break;
                        case "month":
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.MONTHS;
                            break;
                        case "week":
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.WEEKS;
                            break;
                        case "day":
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.DAYS;
                            break;
                        case "hour":
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.HOURS;
                            break;
                        case "minute":
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.MINUTES;
                            break;
                        default:
                            relUnit = RelativeDateTimeFormatter.RelativeUnit.SECONDS;
                    }
                    RelativeDateTimeFormatter rel = RelativeDateTimeFormatter.getInstance(locale);
                    // numeric "auto" renders calendar-relative words (yesterday) when it can;
                    // otherwise the numeric form below is used
                    if ("auto".equals(opts.optString("numeric"))) {
                        String auto = formatAbsoluteRelative(rel, value, unit);
                        if (auto != null) return auto;
                    }
                    RelativeDateTimeFormatter.Direction dir =
                            value < 0 ? RelativeDateTimeFormatter.Direction.LAST : RelativeDateTimeFormatter.Direction.NEXT;
                    return rel.format(Math.abs(value), dir, relUnit);
                }
                case "compare": {
                    Collator c = Collator.getInstance(locale);
                    // The collator result is reduced by signum to -1, 0 or 1 and returned as text.
                    return Integer.toString(Integer.signum(c.compare(a.optString("a"), a.optString("b"))));
                }
                case "lower":
                    // Case mapping uses the requested locale, so locale-specific rules such as the
                    // Turkish dotted and dotless i apply.
                    return a.optString("value").toLowerCase(locale);
                case "upper":
                    return a.optString("value").toUpperCase(locale);
                default:
                    return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    // Builds a DateFormat from the requested options: the style shorthands map directly,
    // otherwise a skeleton is built from the explicit fields, and with no fields a
    // default is chosen per the method (toLocaleString → date+time,
    // toLocaleTimeString → time-only, anything else → date-only). Resolution is by
    // skeleton, so the pattern ICU emits follows the locale.
    private static DateFormat createDateFormat(JSONObject opts, String method, Locale locale) {
        // fmt stays null unless dateStyle or timeStyle names a known style, and only a null fmt
        // leads to the skeleton path.
        DateFormat fmt = null;
        int dateStyle = dateStyleCode(opts.optString("dateStyle"));
        int timeStyle = dateStyleCode(opts.optString("timeStyle"));
        // When any style is given, the field options (year, hour, timeZoneName and so on) are
        // ignored; only timeZone below still applies.
        if (dateStyle >= 0 && timeStyle >= 0) {
            fmt = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
        } else if (dateStyle >= 0) {
            fmt = DateFormat.getDateInstance(dateStyle, locale);
        } else if (timeStyle >= 0) {
            fmt = DateFormat.getTimeInstance(timeStyle, locale);
        }
        if (fmt == null) {
            StringBuilder sk = new StringBuilder();
            String era = opts.optString("era");
            // Skeleton letter order does not set output order, since ICU picks the locale's own
            // pattern for the requested fields.
            if (!era.isEmpty()) sk.append(era.equals("long") ? "GGGG" : era.equals("narrow") ? "GGGGG" : "G");
            String year = opts.optString("year");
            if (!year.isEmpty()) sk.append(year.equals("2-digit") ? "yy" : "y");
            String month = opts.optString("month");
            if (!month.isEmpty())
                sk.append(month.equals("long") ? "MMMM" : month.equals("short") ? "MMM" : month.equals("narrow") ? "MMMMM" : month.equals("2-digit") ? "MM" : "M");
            String weekday = opts.optString("weekday");
            if (!weekday.isEmpty()) sk.append(weekday.equals("long") ? "EEEE" : weekday.equals("narrow") ? "EEEEE" : "EEE");
            String day = opts.optString("day");
            if (!day.isEmpty()) sk.append(day.equals("2-digit") ? "dd" : "d");
            String hour = opts.optString("hour");
            if (!hour.isEmpty()) sk.append(hourPattern(opts, hour.equals("2-digit")));
            // minute and second are tested by presence only, so any value for them yields
            // two-digit mm and ss.
            if (opts.has("minute")) sk.append("mm");
            if (opts.has("second")) sk.append("ss");
            if (sk.length() == 0) {
                // no fields: date+time for toLocaleString,
                // time-only for toLocaleTimeString, date-only otherwise
                boolean wantTime = method.equals("toLocaleTimeString") || method.equals("toLocaleString");
                boolean wantDate = !method.equals("toLocaleTimeString");
                if (wantDate) sk.append("yMd");
                // Trace: no fields with toLocaleString and no hour12 or hourCycle gives yMd, then
                // j, then mmss, i.e. the skeleton yMdjmmss.
                if (wantTime) {
                    sk.append(hourPattern(opts, false));
                    sk.append("mmss");
                }
            }
            String tz = opts.optString("timeZoneName");
            // The zone name is appended after the default fields too; any value other than long
            // selects the short z form.
            if (!tz.isEmpty()) sk.append(tz.equals("long") ? "zzzz" : "z");
            fmt = DateFormat.getInstanceForSkeleton(sk.toString(), locale);
        }
        String tzId = opts.optString("timeZone");
        // The time zone is set after either path, so it also applies to the style-based formats.
        if (!tzId.isEmpty()) fmt.setTimeZone(TimeZone.getTimeZone(tzId));
        return fmt;
    }

    /**
     * Returns the skeleton hour letter: h for 12-hour, H for 24-hour, or j to let the locale
     * choose; hour12 takes precedence over hourCycle, and twoDigit doubles the letter, e.g. hour12
     * false with 2-digit gives HH.
     */
    private static String hourPattern(JSONObject opts, boolean twoDigit) {
        String h;
        if (opts.has("hour12")) {
            h = opts.optBoolean("hour12") ? "h" : "H";
        } else {
            String hc = opts.optString("hourCycle");
            h = hc.equals("h11") || hc.equals("h12") ? "h" : hc.equals("h23") || hc.equals("h24") ? "H" : "j";
        }
        return twoDigit ? h + h : h;
    }

    // With numeric "auto", render the absolute, calendar-relative words (yesterday,
    // last year, next week) where the formatter has them; returns null otherwise so the
    // caller uses the numeric relative format.
    private static String formatAbsoluteRelative(RelativeDateTimeFormatter rel, double value, String unit) {
        RelativeDateTimeFormatter.AbsoluteUnit absUnit;
        switch (unit) {
            case "year":
                absUnit = RelativeDateTimeFormatter.AbsoluteUnit.YEAR;
                break;
            case "month":
                absUnit = RelativeDateTimeFormatter.AbsoluteUnit.MONTH;
                break;
            case "week":
                absUnit = RelativeDateTimeFormatter.AbsoluteUnit.WEEK;
                break;
            case "day":
                absUnit = RelativeDateTimeFormatter.AbsoluteUnit.DAY;
                break;
            case "second":
                // 0 seconds is "now"; other values go through the numeric form
                if (value == 0) {
                    return rel.format(RelativeDateTimeFormatter.Direction.PLAIN, RelativeDateTimeFormatter.AbsoluteUnit.NOW);
                }
                return null;
            default:
                // minutes and hours are numeric-only
                return null;
        }
        // Only exactly -1, 0 and 1 have word forms, e.g. -1 with day gives the yesterday form,
        // while -2 or 0.5 return null and fall back to the numeric form.
        if (value == -1) return rel.format(RelativeDateTimeFormatter.Direction.LAST, absUnit);
        if (value == 0) return rel.format(RelativeDateTimeFormatter.Direction.THIS, absUnit);
        if (value == 1) return rel.format(RelativeDateTimeFormatter.Direction.NEXT, absUnit);
        return null;
    }

    /**
     * Maps Intl style names to DateFormat constants; any other name, including empty, returns -1,
     * which createDateFormat reads as not set because the four constants are non-negative.
     */
    private static int dateStyleCode(String name) {
        switch (name) {
            case "full":
                return DateFormat.FULL;
            case "long":
                return DateFormat.LONG;
            case "medium":
                return DateFormat.MEDIUM;
            case "short":
                return DateFormat.SHORT;
            default:
                return -1;
        }
    }
}
