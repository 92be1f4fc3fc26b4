package zalsaTix.bytecodes;

/**
 * Hands out the buffers that caches own; each cache gets a buffer of its own.
 */
public final class BufferPool {
    private BufferPool() {
    }

    public static BinaryBuffer acquire() {
        return new BinaryBuffer();
    }
}
