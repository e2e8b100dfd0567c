package ralrarex.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.resource.Archive;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StringUtil;

/**
 * The data tables the boot reads from Archive entry (1, 8), as BootForm reads them: every row
 * has the columns its parser takes, in their kinds, and its id is its position.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTablesTest {

    private PackFile pack;

    @Before
    public void setUp() throws IOException {
        IApplication.init(Robolectric.buildActivity(Activity.class).setup().get());
        pack = new PackFile(Archive.open(1).read(8));
        Archive.closeAll();
    }

    @After
    public void tearDown() {
        pack.close();
    }

    // Column kinds in parser order: i a number, s text, l an "&" list, m a matrix.
    private static final String[][] TABLES = {
        { "tenantData.txt", "is" + "iiiiiiiiiiiiiiiiiiiiiiii" + "si" },
        { "countryData.txt", "is" + "iiiiiiiiiii" + "lmllllls" + "i" },
        { "customerData.txt", "isiilimimiiimiiimmiisi" },
        { "clerkData.txt", "isiiiliiiiimilsi" },
        { "powerSpotData.txt", "islii" + "si" },
        { "businessData.txt", "is" + "iiiiiiii" + "ssi" },
        { "itemData.txt", "is" + "iiiiiiiii" + "l" + "iiiii" + "si" },
        { "stampPrizeData.txt", "is" + "iiiiii" + "si" },
        { "stampRequestData.txt", "isiiis" + "iiiiiiiiiiii" + "m" + "iiiiii" + "si" },
    };

    @Test
    public void everyTableRowHasItsColumns() throws IOException {
        for (String[] table : TABLES) {
            String[] rows = StringUtil.readLines(pack, table[0]);
            assertTrue(table[0], rows.length > 0);
            for (int i = 0; i < rows.length; i++) {
                String[] columns = StringUtil.split(rows[i], "\t", true, false);
                String where = table[0] + " row " + i;
                assertEquals(where, table[1].length(), columns.length);
                assertEquals(where, i, Integer.parseInt(columns[0]));
                for (int c = 0; c < columns.length; c++) {
                    char kind = table[1].charAt(c);
                    if (kind == 'i') {
                        Integer.parseInt(columns[c]);
                    } else if (kind == 'l') {
                        StringUtil.splitInts(columns[c], "&");
                    } else if (kind == 'm') {
                        for (String row : StringUtil.split(columns[c], "&", true, true)) {
                            StringUtil.splitInts(row, ",");
                        }
                    }
                }
            }
        }
    }

    @Test
    public void theRowCountsTheCodeIndexesAreThere() throws IOException {
        // StageController reads customer groups 1 to 5, Route clerks 1 and 2, and
        // Product.randomProduct the first 8 items.
        assertTrue(StringUtil.readLines(pack, "customerData.txt").length >= 6);
        assertTrue(StringUtil.readLines(pack, "clerkData.txt").length >= 3);
        assertTrue(StringUtil.readLines(pack, "itemData.txt").length >= 8);
        assertTrue(split("talk.txt").length >= 310);
        String[] events = StringUtil.readLines(pack, "events.txt");
        assertEquals(split("evtmsgs.txt").length, events.length);
        for (String entry : split("news.txt")) {
            String[] fields = StringUtil.split(entry, "\t");
            assertTrue(entry, fields.length >= 3);
            Integer.parseInt(fields[0]);
        }
        assertTrue(split("manual.txt").length > 0);
    }

    // A "|" file as BootForm splits it.
    private String[] split(String name) throws IOException {
        InputStream in = pack.open(name);
        try {
            return StringUtil.split(new String(Streams.readAll(in), StandardCharsets.UTF_8), "|");
        } finally {
            in.close();
        }
    }
}
