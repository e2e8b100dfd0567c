package ralrarex.android.math;

/**
 * Integer rates.
 */
public final class Calc {

    private Calc() {
    }

    /**
     * value * numerator / denominator, truncated and then held within min..max. A denominator of
     * 0 gives min.
     */
    public static int rate(int min, int max, int numerator, int value, int denominator) {
        if (denominator == 0) {
            return min;
        }
        // Long math keeps the product from overflowing. Example: value 150, numerator 2,
        // denominator 3 gives 100, and with max 90 it gives 90. Division truncates toward zero, so
        // -5 * 1 / 2 is -2.
        long scaled = (long) value * numerator / denominator;
        if (scaled < min) {
            return min;
        }
        if (scaled > max) {
            return max;
        }
        return (int) scaled;
    }
}
