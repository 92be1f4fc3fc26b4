/*
 * Holds bytes in a growable array and reads and writes ints, longs, booleans, UUIDs, UTF-8
 * strings, signatures and action types at one shared position. Numbers are big-endian, as
 * ByteBuffer writes them by default. Each read call must match the write call used at that spot,
 * because nothing in the bytes marks a value's type. Position moves with every read and write, and
 * length records the furthest byte written.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A growable big-endian byte buffer with a position. Built over an array, it reads that array in
 * place, and getBytes returns the same array.
 */
public class BinaryBuffer implements EntryReader, BufferWriter {
    /**
     * A buffer built over an array reads and writes that same array, so changes show through to
     * whoever supplied it.
     */
    private byte[] bytes;
    private int position;
    /**
     * length can be less than bytes.length, so callers copy only the first getLength bytes.
     */
    private int length;

    public BinaryBuffer() {
        // 256 bytes to start; writeBytes grows the array as needed.
        bytes = new byte[256];
    }

    /**
     * The array is taken as it is, and its full length counts as content.
     */
    public BinaryBuffer(byte[] data) {
        bytes = data;
        length = data.length;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The bytes it holds: the furthest position written, or the length of the array it reads.
     */
    public int getLength() {
        return length;
    }

    /**
     * Empties the buffer for reuse, so that getLength counts only what is written afterwards.
     */
    public void clear() {
        // The array is kept, so earlier bytes stay in place but fall outside getLength.
        position = 0;
        length = 0;
    }

    private ByteBuffer read(int count) {
        // Wraps count bytes from the current position and advances past them; ByteBuffer.wrap
        // throws if they run beyond the array.
        ByteBuffer view = ByteBuffer.wrap(bytes, position, count);
        position += count;
        return view;
    }

    @Override
    public int readInt() {
        return read(4).getInt();
    }

    @Override
    public long readLong() {
        return read(8).getLong();
    }

    public boolean readBoolean() {
        return read(1).get() != 0;
    }

    public UUID readUUID() {
        // Most significant long first, then least, matching writeUUID.
        return new UUID(readLong(), readLong());
    }

    public String readString() {
        // A 4-byte byte count comes first, then that many UTF-8 bytes.
        return UTF_8.decode(read(readInt())).toString();
    }

    @Override
    public IndexSignature readSignature() {
        // A signature takes 12 bytes: an 8-byte start, then a 4-byte length.
        return IndexSignature.of(readLong(), readInt());
    }

    public ActionType readActionType() {
        // The int is an ordinal, so reordering ActionType changes what stored bytes mean.
        return ActionType.values()[readInt()];
    }

    public boolean readNullFlag() {
        return readBoolean();
    }

    @Override
    public void writeBytes(byte[] data, int offset, int count) {
        if (position + count > bytes.length) {
            // Grows to the larger of double size and exact need; for example, with a 256-byte
            // array, position 250 and 8 bytes to write, it grows to max(512, 258) = 512.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, position + count));
        }
        ByteArrays.copy(data, offset, bytes, position, count);
        position += count;
        // Rewinding with setPosition and writing again does not shrink length.
        length = Math.max(length, position);
    }

    public void writeRaw(byte[] data) {
        writeBytes(data, 0, data.length);
    }

    @Override
    public void writeInt(int value) {
        // ByteBuffer.allocate defaults to big-endian, so the int's high byte goes first.
        writeRaw(ByteBuffer.allocate(4).putInt(value).array());
    }

    @Override
    public void writeLong(long value) {
        writeRaw(ByteBuffer.allocate(8).putLong(value).array());
    }

    public void writeBoolean(boolean value) {
        writeRaw(new byte[]{(byte) (value ? 1 : 0)});
    }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public void writeString(String value) {
        byte[] data = value.getBytes(UTF_8);
        writeInt(data.length);
        writeRaw(data);
    }

    @Override
    public void writeSignature(IndexSignature signature) {
        writeLong(signature.start);
        writeInt(signature.length);
    }

    public void writeActionType(ActionType type) {
        writeInt(type.ordinal());
    }

    /**
     * Writes whether a value is null, and returns that.
     */
    public boolean writeNullFlag(boolean isNull) {
        writeBoolean(isNull);
        // Returning the flag lets a caller write it and branch on it in one expression.
        return isNull;
    }
}
