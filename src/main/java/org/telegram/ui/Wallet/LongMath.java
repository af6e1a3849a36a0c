package org.telegram.ui.Wallet;

public abstract class LongMath {

    /**
     * Returns first + second, throwing ArithmeticException instead of wrapping on long overflow.
     */
    public static long addExact(long first, long second) {
        long result = first + second;
        // overflow: both operands share a sign that the result does not have
        if (!(((first ^ second) < 0) | ((first ^ result) >= 0))) {
            throw new ArithmeticException();
        }
        return result;
    }

}
