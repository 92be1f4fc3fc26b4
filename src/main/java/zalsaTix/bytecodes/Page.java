/*
 * Wraps a page's byte array without copying it.
 */
package zalsaTix.bytecodes;

/**
 * Holds a page's bytes.
 */
public class Page {
    private final byte[] bytes;

    public Page(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
