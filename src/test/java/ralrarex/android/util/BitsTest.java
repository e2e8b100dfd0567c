package ralrarex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitsTest {

    @Test
    public void secondArgumentIsAMask() {
        int flags = Bits.set(0, 0x1D);
        assertEquals(0x1D, flags);
        assertTrue(Bits.has(flags, 4));
        assertFalse(Bits.has(flags, 2));
        assertFalse(Bits.has(flags, 6));
        assertEquals(0x19, Bits.clear(flags, 4));
        assertEquals(0x1D, Bits.clear(flags, 2));
    }
}
