/*
 * Supplies byte segments by passing each one to a SegmentWriter.
 */
package zalsaTix.bytecodes;

public interface SegmentSource {
    void emit(SegmentWriter writer);
}
