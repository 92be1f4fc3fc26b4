package zalsaTix.bytecodes;

/**
 * What readEntries reads a package's entries through.
 */
public interface EntryReader {
    IndexSignature readSignature();

    long readLong();

    int readInt();

    byte[] getBytes();

    int getPosition();

    void setPosition(int position);
}
