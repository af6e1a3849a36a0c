/*
 * Holds an account's server-driven settings as typed holders, each pairing a JSON key with a
 * default. Every holder starts at its default, so reads made before any config arrives return that
 * default. apply walks the holders, including those inside gifts and limits. Each holder re-reads
 * its key with the matching opt call, which falls back to the default when the key is absent or
 * can't be converted. Values sit in volatile fields that are replaced whole, so readers on other
 * threads see either the old or the new value without locking.
 */
package org.telegram.messenger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The account's values from the server's app config (a JSON object), each read under its key
 * with a default for when the server leaves it out.
 */
public class AccountConfig {

    /**
     * Returns the instance the account's MessagesController keeps in appConfig rather than
     * building one, so every caller for that account reads the same holders.
     */
    public static AccountConfig getInstance(int account) {
        return MessagesController.getInstance(account).appConfig;
    }

    public static final class BoolValue {
        private final String key;
        private final boolean defaultValue;
        private volatile boolean value;

        BoolValue(String key, boolean defaultValue) {
            this.key = key;
            // The chained assignment seeds value with the default, so get() before the first apply
            // returns the default rather than false.
            this.defaultValue = value = defaultValue;
        }

        void apply(JSONObject config) {
            // A missing key, or one that can't be read as a boolean, resets value to the default
            // instead of keeping the previous server value.
            value = config.optBoolean(key, defaultValue);
        }

        public boolean get() {
            return value;
        }
    }

    /** A feature the server switches on or off. */
    public static final class Feature {
        private final String key;
        private final boolean defaultValue;
        private volatile boolean enabled;

        Feature(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = enabled = defaultValue;
        }

        void apply(JSONObject config) {
            enabled = config.optBoolean(key, defaultValue);
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static final class IntValue {
        private final String key;
        private final int defaultValue;
        private volatile int value;

        IntValue(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = value = defaultValue;
        }

        void apply(JSONObject config) {
            // optInt also accepts numeric strings and truncates doubles; anything else yields the
            // default.
            value = config.optInt(key, defaultValue);
        }

        public int getValue() {
            return value;
        }
    }

    public static final class LongValue {
        private final String key;
        private final long defaultValue;
        private volatile long value;

        LongValue(String key, long defaultValue) {
            this.key = key;
            this.defaultValue = value = defaultValue;
        }

        void apply(JSONObject config) {
            value = config.optLong(key, defaultValue);
        }

        public long get() {
            return value;
        }
    }

    public static final class DoubleValue {
        private final String key;
        private final double defaultValue;
        private volatile double value;

        DoubleValue(String key, double defaultValue) {
            this.key = key;
            this.defaultValue = value = defaultValue;
        }

        void apply(JSONObject config) {
            value = config.optDouble(key, defaultValue);
        }

        public double get() {
            return value;
        }
    }

    /** A list of strings (empty when the server sends none). */
    public static final class StringSetValue {
        private final String key;
        private volatile Set<String> value = Collections.emptySet();

        StringSetValue(String key) {
            this.key = key;
        }

        void apply(JSONObject config) {
            // Builds a fresh set on every apply and swaps it in only at the end, so a reader never
            // sees a half-filled set. Duplicate entries collapse into one, and a missing or
            // non-array key gives an empty set.
            HashSet<String> set = new HashSet<>();
            JSONArray array = config.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.optString(i));
                }
            }
            // Wrapped as unmodifiable so callers of get() can't change the shared value.
            value = Collections.unmodifiableSet(set);
        }

        public Set<String> get() {
            return value;
        }
    }

    public final BoolValue widgetsDisabled = new BoolValue("widgets_disabled", false);
    public final Feature walletFeature = new Feature("wallet_enabled", true);
    public final Feature cardTransfers = new Feature("wallet_card_transfers_enabled", true);
    /** The smallest transfer in nanotons. */
    public final LongValue minTransferAmount = new LongValue("wallet_min_transfer_amount", 10_000_000L);
    /**
     * Stays 0 until the config carries the key.
     */
    public final DoubleValue tonUsdRate = new DoubleValue("ton_usd_rate", 0);
    public final DoubleValue starsUsdRate = new DoubleValue("stars_usd_rate", 0);
    public final GiftsController gifts = new GiftsController();
    public final LimitsConfig limits = new LimitsConfig();

    /**
     * Re-reads each listed holder from one config object; a holder declared as a field but not
     * listed here keeps its default.
     */
    void apply(JSONObject config) {
        widgetsDisabled.apply(config);
        walletFeature.apply(config);
        cardTransfers.apply(config);
        minTransferAmount.apply(config);
        tonUsdRate.apply(config);
        starsUsdRate.apply(config);
        gifts.backgroundCollections.apply(config);
        limits.textLengthLimit.apply(config);
        limits.blockCountLimit.apply(config);
        limits.depthLimit.apply(config);
        limits.indexLimit.apply(config);
        limits.rowWeightLimit.apply(config);
    }
}
