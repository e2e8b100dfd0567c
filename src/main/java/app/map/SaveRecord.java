/*
 * A saved record of five ints, a label and an int array, which it writes and reads back in one
 * fixed order. The default form marks kind, slot and flags as −1. The full form copies the values
 * array, so later changes to the caller's array do not reach the record. read() must be called on
 * a stream written by write(), because no field tags are stored.
 */
package app.map;

import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class SaveRecord {

    public SaveRecord() {
        kind = -1;
        count = 0;
        index = 0;
        slot = -1;
        flags = -1;
        label = "";
    }

    public SaveRecord(int kind, int count, int index, int flags, String label, int[] values) {
        this.kind = kind;
        this.count = count;
        this.index = index;
        // slot is always −1 here; only read() gives it another value.
        slot = -1;
        this.flags = flags;
        this.label = label;
        this.values = null;
        if (values != null) {
            this.values = new int[values.length];
            System.arraycopy(values, 0, this.values, 0, this.values.length);
        }
    }

    public final void read(InputStream stream) throws java.io.IOException {
        kind = StreamUtil.readInt(stream);
        count = StreamUtil.readInt(stream);
        index = StreamUtil.readInt(stream);
        slot = StreamUtil.readInt(stream);
        flags = StreamUtil.readInt(stream);
        label = StreamUtil.readString(stream);
        // The length prefix comes first, so a count of 0 produces an empty array.
        values = new int[StreamUtil.readInt(stream)];
        for (int i = 0; i < values.length; i++) {
            values[i] = StreamUtil.readInt(stream);
        }

    }

    public final void write(OutputStream stream) throws java.io.IOException {
        StreamUtil.writeInt(stream, kind);
        StreamUtil.writeInt(stream, count);
        StreamUtil.writeInt(stream, index);
        StreamUtil.writeInt(stream, slot);
        StreamUtil.writeInt(stream, flags);
        // A null label is written as an empty string and null values as length 0. After a read()
        // they come back as "" and an empty array, not null.
        StreamUtil.writeString(stream, label == null ? "" : label);
        if (values == null) {
            StreamUtil.writeInt(stream, 0);

        } else {
            StreamUtil.writeInt(stream, values.length);
            for (int i = 0; i < values.length; i++) {
                StreamUtil.writeInt(stream, values[i]);
            }
        }
    }
    public int kind;
    public int count;
    public int index;
    public int slot;
    public int flags;
    public String label;
    public int[] values;
}
