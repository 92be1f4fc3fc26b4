package zalsaTix.bytecodes;

/**
 * The source of one entry's bytes, under the entry's key.
 */
public class PageValue {
    public final IndexSignature key;
    private SegmentSource source;

    public PageValue(IndexSignature key, SegmentSource source) {
        this.key = key;
        this.source = source;
    }

    public SegmentSource getSource(BinaryBuffer buffer) {
        return source;
    }

    public void setSource(SegmentSource source) {
        this.source = source;
    }
}
