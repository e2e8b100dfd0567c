/*
 * Pure helpers that test, set and clear masks in an int of flags.
 */
package ralrarex.android.util;

/**
 * Bit flags kept in an int. The second argument is always a mask (1, 2, 4, ... or several bits
 * at once), never a bit number.
 */
public final class Bits {

    private Bits() {
    }

    /**
     * True when every bit of mask is set in flags.
     */
    public static boolean has(int flags, int mask) {
        // Requires all the bits, not any of them: has(0b101, 0b011) is false because bit 1 is
        // clear, and a mask of 0 always gives true.
        return (flags & mask) == mask;
    }

    /**
     * flags with the bits of mask set.
     */
    public static int set(int flags, int mask) {
        return flags | mask;
    }

    /**
     * flags with the bits of mask cleared.
     */
    public static int clear(int flags, int mask) {
        return flags & ~mask;
    }
}
