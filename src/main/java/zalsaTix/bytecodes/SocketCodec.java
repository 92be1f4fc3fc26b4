/*
 * Reads and writes a value of type T through a BinaryBuffer.
 */
package zalsaTix.bytecodes;

public interface SocketCodec<T> {
    T read(BinaryBuffer buffer);

    void write(BinaryBuffer buffer, T value);
}
