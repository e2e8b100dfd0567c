package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ralrarex.android.resource.AssetLoader;

/**
 * The image and sound of one screen, chosen by resource number (ResId) from two index files of
 * the assets. Each index has one row a line, "group index asset-path" ('#' starts a comment);
 * a number may have no sound.
 */
public final class AssetPack {

    private final String imageIndex;
    private final String soundIndex;
    private Image image;
    private byte[] sound;

    public AssetPack(String imageIndex, String soundIndex) {
        this.imageIndex = imageIndex;
        this.soundIndex = soundIndex;
    }

    /**
     * Loads the image and sound listed for id, releasing what was loaded before. Throws when the
     * image index has no row for id.
     */
    public void load(int id) throws IOException {
        release();
        String path = find(imageIndex, id);
        if (path == null) {
            throw new FileNotFoundException(imageIndex + " has no " + (id >>> 16) + " " + (id & 0xFFFF));
        }
        byte[] png = AssetLoader.load(path);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        image = new Image(bitmap);
        String soundPath = find(soundIndex, id);
        if (soundPath != null) {
            sound = AssetLoader.load(soundPath);
        }
    }

    public void release() {
        if (image != null) {
            image.dispose();
        }
        image = null;
        sound = null;
    }

    private static String find(String index, int id) throws IOException {
        for (String line : new String(AssetLoader.load(index), StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")
                    && (Integer.parseInt(f[0]) << 16 | Integer.parseInt(f[1])) == id) {
                return f[2];
            }
        }
        return null;
    }
}
