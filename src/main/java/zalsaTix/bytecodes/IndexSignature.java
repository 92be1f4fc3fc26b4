package zalsaTix.bytecodes;

/**
 * A page range: its start and its length. The empty signature ends the entries of a package.
 */
public final class IndexSignature {
    public final long start;
    public final int length;

    private IndexSignature(long start, int length) {
        this.start = start;
        this.length = length;
    }

    public static IndexSignature of(long start, int length) {
        return new IndexSignature(start, length);
    }

    public static IndexSignature empty() {
        return of(0L, 0);
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /**
     * Exclusive end.
     */
    public long end() {
        return start + length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexSignature && ((IndexSignature) o).start == start
                && ((IndexSignature) o).length == length;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(start) * 31 + length;
    }
}
