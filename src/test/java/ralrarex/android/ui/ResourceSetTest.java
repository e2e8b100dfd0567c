package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.res.ResId;
import ralrarex.android.resource.Archive;
import ralrarex.android.resource.AssetLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceSetTest {

    @Before
    public void setUp() {
        IApplication.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void everySheetTheBootLoadsReads() throws IOException {
        ResourceSet boot = new ResourceSet();
        boot.load(AssetLoader.load("load.dat"));
        assertEquals(4, boot.images.length);
        // The figure's sprites have the frames BootForm draws: 5, 4 and 5.
        assertEquals(boot.images[3].getWidth(), boot.sprites[1].getFrame(4, 0)[4]);
        assertEquals(boot.images[3].getHeight(), boot.sprites[2].getFrame(3, 0)[5]);
        assertEquals(-20, boot.sprites[3].getFrame(4, 0)[7]);
        boot.dispose();

        for (int entry : new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13 }) {
            ResourceSet sheet = new ResourceSet();
            sheet.load(Archive.load(1, entry));
            assertEquals(300, sheet.images.length);
            sheet.dispose();
        }
        Archive.closeAll();
        new AssetPack("img2.inf", "seb2.inf").load(ResId.make(1, 7));
    }

    @Test
    public void aBadRowNamesItsLine() {
        byte[] index = "image 0 img/item.png\n# a comment\nsprite 0 0:1,2,3\n".getBytes(StandardCharsets.UTF_8);
        try {
            new ResourceSet().load(index);
            fail("a piece with three numbers was read");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("sheet line 3 "));
        }
    }
}
