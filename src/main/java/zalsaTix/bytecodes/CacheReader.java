package zalsaTix.bytecodes;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Reads the packages of a cache file in order, from a byte offset on.
 */
public class CacheReader {
    private final RandomAccessFile file;
    private long offset;

    public CacheReader(RandomAccessFile file, long offset) {
        this.file = file;
        this.offset = offset;
    }

    /**
     * Gives the next package, parsed with its entities, or null after the last.
     */
    public ReplicaPackage read() {
        try {
            if (offset >= file.length()) {
                return null;
            }
            file.seek(offset);
            byte[] data = new byte[file.readInt()];
            file.seek(offset);
            file.readFully(data);
            offset += data.length;
            return ReplicaPackage.parse(data, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
