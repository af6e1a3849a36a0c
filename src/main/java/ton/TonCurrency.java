package ton;

/**
 * A currency counted in nano units (10^-9), with the symbol shown after an amount.
 */
public enum TonCurrency {
    TON("TON");

    public final String symbol;

    TonCurrency(String symbol) {
        this.symbol = symbol;
    }
}
