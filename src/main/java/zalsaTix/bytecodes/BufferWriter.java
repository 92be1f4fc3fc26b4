package zalsaTix.bytecodes;

/**
 * What writeEntries writes a package's entries through.
 */
public interface BufferWriter {
    void writeSignature(IndexSignature signature);

    void writeLong(long value);

    void writeInt(int value);

    void writeBytes(byte[] bytes, int offset, int length);
}
