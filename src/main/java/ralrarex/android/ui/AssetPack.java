/*
 * Every load reads and parses both index files again through AssetLoader. Rows are scanned until
 * the group and index pack to the requested id through ResId.make. The image is decoded through
 * ResourceSet and disposed at once, and the sound bytes are read and dropped. So nothing stays in
 * memory between calls, and release has nothing to do.
 */
package ralrarex.android.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ralrarex.android.res.ResId;
import ralrarex.android.resource.AssetLoader;

/**
 * The image and sound of one screen, chosen by resource number (ResId) from two index files of
 * the assets. Each index has one row a line, "group index asset-path" ('#' starts a comment);
 * a number may have no sound. Nothing draws or plays them, so load only checks that they are
 * there: it fails as a load of them would.
 */
public final class AssetPack {

    private final String imageIndex;
    private final String soundIndex;

    public AssetPack(String imageIndex, String soundIndex) {
        this.imageIndex = imageIndex;
        this.soundIndex = soundIndex;
    }

    /**
     * Reads the image and sound listed for id. Throws when the image index has no row for id,
     * a listed file is missing or the image is not one.
     */
    public void load(int id) throws IOException {
        String path = find(imageIndex, id);
        if (path == null) {
            // The unsigned shift splits id back into its group and index, so 0x10005 reads as "1
            // 5".
            throw new FileNotFoundException(imageIndex + " has no " + (id >>> 16) + " " + (id & 0xFFFF));
        }
        ResourceSet.loadImage(path).dispose();
        String soundPath = find(soundIndex, id);
        if (soundPath != null) {
            AssetLoader.load(soundPath);
        }
    }

    /** Nothing is held, so there is nothing to free. */
    public void release() {
    }

    private static String find(String index, int id) throws IOException {
        // trim removes the \r left by CRLF index files.
        for (String line : new String(AssetLoader.load(index), StandardCharsets.UTF_8).split("\n")) {
            // An empty line splits into one empty field, so it fails the length test.
            String[] f = line.trim().split("\\s+");
            // Rows with other than three fields are skipped, and the first matching row wins. A
            // three-field row whose group or index is not a number throws NumberFormatException
            // out of load.
            if (f.length == 3 && !f[0].startsWith("#")
                    && ResId.make(Integer.parseInt(f[0]), Integer.parseInt(f[1])) == id) {
                return f[2];
            }
        }
        return null;
    }
}
