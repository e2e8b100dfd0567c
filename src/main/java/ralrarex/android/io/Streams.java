/*
 * Copies a stream into a byte array in chunks of 4096 bytes until read returns -1. The caller
 * keeps the stream and must close it.
 */
package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Whole-stream reading.
 */
public final class Streams {

    private Streams() {
    }

    /**
     * Everything left in the stream up to its end. The stream is not closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
