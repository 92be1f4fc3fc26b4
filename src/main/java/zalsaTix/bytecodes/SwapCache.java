package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Keeps every package loaded into it, one after another, in a file.
 */
public class SwapCache extends CacheBase {
    final RandomAccessFile file;
    private long offset;

    public SwapCache(String file, DatabaseConfig config, IBoxRecycler recycler) {
        super(recycler);
        try {
            this.file = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isEmpty() {
        try {
            return file.length() == 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the byte offset in the file where the next reader starts.
     */
    @Override
    public void seek(long offset) {
        this.offset = offset;
    }

    @Override
    public CacheReader createReader() {
        return new CacheReader(file, offset);
    }

    /**
     * Lays the package out in this cache's buffer and appends those bytes to the file.
     */
    @Override
    public void load(ReplicaPackage pack) {
        BinaryBuffer buffer = getBuffer();
        buffer.clear();
        pack.writeTo(buffer);
        try {
            file.seek(file.length());
            file.write(buffer.getBytes(), 0, buffer.getLength());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void release(boolean complete) {
        try {
            file.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.release(complete);
    }
}
