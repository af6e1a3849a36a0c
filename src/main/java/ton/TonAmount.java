package ton;

import java.math.BigDecimal;

/**
 * An amount of a TonCurrency in nano units (1 TON = 1,000,000,000 nanos).
 */
public final class TonAmount {

    private final long nanos;
    private final TonCurrency currency;

    private TonAmount(long nanos, TonCurrency currency) {
        this.nanos = nanos;
        this.currency = currency;
    }

    public static TonAmount of(long nanos, TonCurrency currency) {
        return new TonAmount(nanos, currency);
    }

    public long getNanos() {
        return nanos;
    }

    /** The amount in whole units without trailing zeros and the currency symbol, e.g. "3.8 TON". */
    public String format() {
        return BigDecimal.valueOf(nanos, 9).stripTrailingZeros().toPlainString() + " " + currency.symbol;
    }
}
