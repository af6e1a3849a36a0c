/*
 * Holds the account's page-editor limits, each built as an AccountConfig.IntValue from a config
 * key and a default number.
 */
package org.telegram.messenger;

/** The server's limits for pages made in the page editor. */
public class LimitsConfig {

    public static LimitsConfig getInstance(int num) {
        // Returns the limits object held by the account's AccountConfig, so each account has one
        // shared instance.
        return AccountConfig.getInstance(num).limits;
    }

    public final AccountConfig.IntValue textLengthLimit = new AccountConfig.IntValue("page_text_length_max", 32768);
    public final AccountConfig.IntValue blockCountLimit = new AccountConfig.IntValue("page_blocks_max", 500);
    public final AccountConfig.IntValue depthLimit = new AccountConfig.IntValue("page_depth_max", 8);
    public final AccountConfig.IntValue indexLimit = new AccountConfig.IntValue("page_index_max", 1000);
    public final AccountConfig.IntValue rowWeightLimit = new AccountConfig.IntValue("page_row_weight_max", 12);
}
