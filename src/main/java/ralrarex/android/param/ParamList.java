/*
 * Bundles an int array with a flag word. of wraps the array without copying it, and withFlags
 * returns the same instance, so calls chain as in ParamList.of(v).withFlags(1).
 */
package ralrarex.android.param;

/**
 * A list of int parameters with a flag word, handed to a drawing call in one argument.
 */
public final class ParamList {

    /** The parameters, in the caller's order. */
    public final int[] values;

    /** Option bits; 0 unless withFlags sets them. */
    public int flags;

    private ParamList(int[] values) {
        // The caller's array is shared, so later changes to it show through values.
        this.values = values;
    }

    /**
     * Wraps values without copying them.
     */
    public static ParamList of(int[] values) {
        return new ParamList(values);
    }

    /**
     * Sets the flags and returns this list.
     */
    public ParamList withFlags(int flags) {
        this.flags = flags;
        return this;
    }
}
