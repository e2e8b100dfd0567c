/*
 * Unit tests fixing how StringUtil splits delimited text, parses int lists and fills numbered
 * fields.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitFlags() {
        String row = " 1\t\tname \t";
        // The third flag trims each piece and the fourth drops empty ones; the doubled and
        // trailing tabs yield empty pieces.
        assertArrayEquals(new String[] {"1", "", "name", ""}, StringUtil.split(row, "\t", true, false));
        assertArrayEquals(new String[] {" 1", "", "name ", ""}, StringUtil.split(row, "\t", false, false));
        assertArrayEquals(new String[] {"1", "name"}, StringUtil.split(row, "\t", true, true));
        assertArrayEquals(new String[] {" 1", "name "}, StringUtil.split(row, "\t", false, true));
        // The two-argument form trims too, which drops the line break before b.
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a|\r\nb", "|"));
        assertArrayEquals(new String[] {""}, StringUtil.split("", "&", true, false));
    }

    @Test
    public void splitInts() {
        assertArrayEquals(new int[] {3, -1, 5}, StringUtil.splitInts("3&-1& 5", "&"));
        // Unlike split, empty input gives no ints.
        assertArrayEquals(new int[0], StringUtil.splitInts("", "&"));
    }

    @Test
    public void formatFillsNumberedFields() {
        assertEquals("tea x3", StringUtil.format("<0> x<1>", "tea\t3"));
        // A field with no value, like <1>, stays as written.
        assertEquals("<co=0065FF>7</co>%<1>", StringUtil.format("<co=0065FF><0></co>%<1>", "7"));
        assertEquals("ab", StringUtil.replace("a.gif", ".gif", "b"));
    }
}
