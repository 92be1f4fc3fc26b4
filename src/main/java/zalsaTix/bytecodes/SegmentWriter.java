/*
 * Receives one segment: its start position and a slice of bytes.
 */
package zalsaTix.bytecodes;

public interface SegmentWriter {
    void write(long start, byte[] bytes, int offset, int length);
}
