package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

import app.map.Point3f;

public class StreamUtilTest {

    @Test
    public void everyTypeReadsBackInWriteOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Point3f p = new Point3f();
        p.set(1.5F, -2.25F, 1e7F);
        StreamUtil.writeBoolean(out, true);
        StreamUtil.writeByte(out, (byte) -7);
        StreamUtil.writeShort(out, (short) -25536);
        StreamUtil.writeInt(out, 0x12345678);
        StreamUtil.writeString(out, "全角<0>文字");
        StreamUtil.writePoint(out, p);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(true, StreamUtil.readBoolean(in));
        assertEquals(-7, StreamUtil.readByte(in));
        assertEquals(-25536, StreamUtil.readShort(in));
        assertEquals(0x12345678, StreamUtil.readInt(in));
        assertEquals("全角<0>文字", StreamUtil.readString(in));
        Point3f q = StreamUtil.readPoint(in);
        assertEquals(1.5F, q.x, 0F);
        assertEquals(-2.25F, q.y, 0F);
        assertEquals(1e7F, q.z, 0F);
        assertEquals(-1, in.read());
    }

    @Test
    public void numbersAreBigEndian() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeShort(out, (short) 0x0102);
        StreamUtil.writeInt(out, 0x03040506);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, out.toByteArray());
    }

    @Test(expected = EOFException.class)
    public void shortReadThrows() throws Exception {
        StreamUtil.readInt(new ByteArrayInputStream(new byte[] {1, 2, 3}));
    }
}
