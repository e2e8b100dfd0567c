/*
 * Wraps the application's AssetManager, fetched again from IApplication's context on every call.
 * It reads a whole asset into memory and lists the names in a folder.
 */
package ralrarex.android.resource;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.io.Streams;
import ralrarex.android.ui.IApplication;

/**
 * Reads files of the application's assets folder (src/main/assets) by their path in it.
 */
public final class AssetLoader {

    private AssetLoader() {
    }

    /**
     * The bytes of the asset at path, e.g. "load.dat" or "img/panel.png".
     */
    public static byte[] load(String path) throws IOException {
        InputStream in = assets().open(path);
        try {
            return Streams.readAll(in);
        } finally {
            // Closed in finally, so the asset stream is released even when reading fails.
            in.close();
        }
    }

    /**
     * Names in the asset folder at path; none when path is a file or missing.
     */
    static String[] list(String path) throws IOException {
        String[] names = assets().list(path);
        // A null result becomes an empty array, so callers can test length and loop without a null
        // check.
        return names == null ? new String[0] : names;
    }

    private static AssetManager assets() {
        return IApplication.getContext().getAssets();
    }
}
