/*
 * Packs a group and an index into one int resource number.
 */
package ralrarex.android.res;

/**
 * Resource numbers: a group in the upper 16 bits and an index in the lower 16.
 */
public final class ResId {

    private ResId() {
    }

    public static int make(int group, int index) {
        // make(1, 5) is 0x10005; only the index is masked to 16 bits.
        return group << 16 | index & 0xFFFF;
    }
}
