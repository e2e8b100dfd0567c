/*
 * Encodes and decodes save data field by field over raw streams, with each write method paired
 * with a read of the same width. Numbers use single-byte reads and writes with manual big-endian
 * shifting, and strings go through DataInputStream and DataOutputStream. A point is three ints
 * holding float bit patterns. An int array carries a short length, so readInts can fill an
 * existing array.
 */
package ralrarex.android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.map.Point3f;

/**
 * Static readers and writers for save records. Numbers are big-endian, as DataInput and
 * DataOutput lay them out; a string is written as by writeUTF (a 2-byte length, then modified
 * UTF-8). Every read must mirror the write of the same width.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * One byte, 0 or 1. Any non-zero byte reads as true.
     */
    public static boolean readBoolean(InputStream in) throws IOException {
        return readByte(in) != 0;
    }

    /**
     * @throws EOFException at the end of the stream
     */
    public static byte readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        // The int from read, 0 to 255, is narrowed to a signed byte; callers mask it with 0xFF
        // when they need it unsigned again.
        return (byte) b;
    }

    public static short readShort(InputStream in) throws IOException {
        // The mask undoes the byte's sign: 0xFF reads as -1 and, without the mask, would fill the
        // high bits with ones.
        int hi = readByte(in) & 0xFF;
        int lo = readByte(in) & 0xFF;
        // Bytes 0x12 0x34 give 0x1234. The cast keeps the top bit as the sign, so 0xFF 0xFE gives
        // -2.
        return (short) ((hi << 8) | lo);
    }

    public static int readInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Each byte shifts the earlier ones up 8 bits: 01 02 03 04 gives 0x01020304.
            value = (value << 8) | (readByte(in) & 0xFF);
        }
        return value;
    }

    public static String readString(InputStream in) throws IOException {
        // DataInputStream does not buffer, so the wrapper consumes only the string's bytes and
        // leaves the stream at the next field.
        return new DataInputStream(in).readUTF();
    }

    /**
     * Reads x, y and z as three floats into a new point.
     */
    public static Point3f readPoint(InputStream in) throws IOException {
        Point3f p = new Point3f();
        // floatToIntBits and intBitsToFloat round-trip ordinary values exactly, -0.0 included.
        p.x = Float.intBitsToFloat(readInt(in));
        p.y = Float.intBitsToFloat(readInt(in));
        p.z = Float.intBitsToFloat(readInt(in));
        return p;
    }

    public static void writeBoolean(OutputStream out, boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }

    public static void writeByte(OutputStream out, byte value) throws IOException {
        out.write(value);
    }

    public static void writeShort(OutputStream out, short value) throws IOException {
        // The short widens to an int with its sign, and the mask keeps just one byte: -2 writes
        // 0xFF 0xFE.
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Longer than 65535 bytes in modified UTF-8 throws UTFDataFormatException; null throws
     * NullPointerException.
     */
    public static void writeString(OutputStream out, String value) throws IOException {
        new DataOutputStream(out).writeUTF(value);
    }

    /** A length (short) and the ints. */
    public static void writeInts(OutputStream out, int[] values) throws IOException {
        // The length is cast to a short, and readInts reads it back with readShort.
        writeShort(out, (short) values.length);
        for (int i = 0; i < values.length; i++) {
            writeInt(out, values[i]);
        }
    }

    /**
     * Reads what writeInts wrote, into values when given (extra saved values are dropped,
     * missing ones keep their value) or into a new array.
     */
    public static int[] readInts(InputStream in, int[] values) throws IOException {
        int length = readShort(in);
        if (values == null) {
            values = new int[length];
        }
        for (int i = 0; i < length; i++) {
            int value = readInt(in);
            // Values beyond the given array are still read, so the stream ends after the record. A
            // saved length of 5 read into a 3-element array keeps the first 3 values and skips 2.
            if (i < values.length) {
                values[i] = value;
            }
        }
        return values;
    }

    public static void writePoint(OutputStream out, Point3f p) throws IOException {
        writeInt(out, Float.floatToIntBits(p.x));
        writeInt(out, Float.floatToIntBits(p.y));
        writeInt(out, Float.floatToIntBits(p.z));
    }
}
