/*
 * Maps file names to asset paths taken from a newline-separated list. Every read loads the whole
 * asset again through AssetLoader, and nothing is cached. close drops the map, after which every
 * read throws FileNotFoundException.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ralrarex.android.resource.AssetLoader;

/**
 * Named files listed by a folder entry of the Archive: the bytes hold one asset path a line,
 * for example "arc/1/8/tenantData.txt". A file is opened by the last part of its path.
 */
public final class PackFile {

    private Map<String, String> paths = new HashMap<String, String>();

    public PackFile(byte[] list) {
        // Lines are trimmed, so the \r of CRLF lists goes, and blank lines are skipped.
        for (String line : new String(list, StandardCharsets.UTF_8).split("\n")) {
            String path = line.trim();
            if (path.length() > 0) {
                // For "arc/1/8/tenantData.txt" the key is "tenantData.txt". A line with no slash
                // keys to itself, since lastIndexOf gives -1. When two paths share a last part,
                // the later one wins.
                paths.put(path.substring(path.lastIndexOf('/') + 1), path);
            }
        }
    }

    /**
     * The contents of the file called name. Throws FileNotFoundException when the pack has no
     * such file or is closed.
     */
    public InputStream open(String name) throws IOException {
        // The whole asset is read into memory first, and the stream only wraps that array.
        return new ByteArrayInputStream(read(name));
    }

    /**
     * The bytes of the file called name; throws as open does.
     */
    public byte[] read(String name) throws IOException {
        String path = paths == null ? null : paths.get(name);
        if (path == null) {
            throw new FileNotFoundException(name);
        }
        return AssetLoader.load(path);
    }

    public void close() {
        paths = null;
    }
}
