package org.telegram.ui.Wallet;

/** Shapes wallet addresses for display on cards. */
final class AddressFormatter {

    private AddressFormatter() {
    }

    /** The address without whitespace or line breaks, e.g. " EQ ab\ncd " gives "EQabcd". */
    static String normalize(String address) {
        return address == null ? "" : address.replaceAll("\\s+", "");
    }

    /** Breaks the address into two lines of equal length (the first one longer by one for odd lengths). */
    static String splitLines(String address) {
        if (address.length() < 2) {
            return address;
        }
        int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }
}
