/*
 * Stores a key as a 4-byte type tag followed by its value, for Integer, Long, String and UUID
 * keys. read takes the tag first and then calls the matching BinaryBuffer reader, so write and
 * read must stay in step.
 */
package zalsaTix.bytecodes;

import java.util.UUID;

/**
 * Writes a key value after a tag that names its type, and reads it back.
 */
public final class ColumnType {
    /**
     * The tag values are written to the bytes, so changing them breaks bytes that were already
     * written.
     */
    static final int INT = 0;
    static final int LONG = 1;
    static final int STRING = 2;
    static final int UUID_TYPE = 3;

    private ColumnType() {
    }

    public static void write(BinaryBuffer w, Object key) {
        if (key instanceof Integer) {
            w.writeInt(INT);
            w.writeInt((Integer) key);
        } else if (key instanceof Long) {
            w.writeInt(LONG);
            w.writeLong((Long) key);
        } else if (key instanceof String) {
            w.writeInt(STRING);
            w.writeString((String) key);
        } else if (key instanceof UUID) {
            w.writeInt(UUID_TYPE);
            w.writeUUID((UUID) key);
        } else {
            // Every other type lands here, and so does null, because instanceof is false for null;
            // a Double such as 1.5 throws.
            throw new IllegalArgumentException("unsupported key type: " + key);
        }
    }

    public static Object read(BinaryBuffer r) {
        int type = r.readInt();
        switch (type) {
            case INT:
                return r.readInt();
            case LONG:
                return r.readLong();
            case STRING:
                return r.readString();
            case UUID_TYPE:
                return r.readUUID();
            default:
                // A tag outside 0 to 3 throws rather than guessing a layout.
                throw new IllegalArgumentException("unknown key type: " + type);
        }
    }
}
