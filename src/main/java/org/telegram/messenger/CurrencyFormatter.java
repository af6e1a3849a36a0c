/*
 * Turns an amount counted in a currency's smallest unit into money text for the app's current
 * locale, using one shared formatter object.
 */
package org.telegram.messenger;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats money amounts given in a currency's smallest unit (cents for USD).
 */
public class CurrencyFormatter {

    private static final CurrencyFormatter instance = new CurrencyFormatter();

    public static CurrencyFormatter getInstance() {
        return instance;
    }

    /** For example 325 and "USD" give "$3.25". */
    public String format(long amount, String currencyCode) {
        Currency currency = Currency.getInstance(currencyCode);
        // The currency's fraction digits set both the decimal shift and the decimals shown. For
        // example, 325 with 2 digits is 3.25. Math.max clamps the -1 that Currency reports for
        // currencies with no minor unit.
        int digits = Math.max(0, currency.getDefaultFractionDigits());
        NumberFormat format = NumberFormat.getCurrencyInstance(LocaleController.getInstance().getCurrentLocale());
        format.setCurrency(currency);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        // BigDecimal.valueOf(amount, digits) reads amount as an unscaled value, so the shift is
        // exact and involves no floating point.
        return format.format(BigDecimal.valueOf(amount, digits));
    }
}
