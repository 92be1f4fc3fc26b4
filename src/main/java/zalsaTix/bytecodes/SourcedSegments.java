package zalsaTix.bytecodes;

/**
 * Emits what its source emits at the time of emit.
 */
public class SourcedSegments implements SegmentSource {
    private final SegmentSource source;

    public SourcedSegments(SegmentSource source) {
        this.source = source;
    }

    @Override
    public void emit(SegmentWriter writer) {
        source.emit(writer);
    }
}
