/*
 * Holds the codec for Socket, which stores only the socket's ID as two big-endian longs, most
 * significant first. That makes 16 bytes per socket.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Replication.Socket;

public final class SocketCodecs {
    /**
     * The codec of Socket: writes and reads the socket's ID.
     */
    public static final SocketCodec<Socket> INSTANCE = new SocketCodec<Socket>() {
        @Override
        public Socket read(BinaryBuffer buffer) {
            return new Socket(buffer.readUUID());
        }

        @Override
        public void write(BinaryBuffer buffer, Socket socket) {
            buffer.writeUUID(socket.ID);
        }
    };

    /**
     * Only the static codec is meant for use, so no instances are made.
     */
    private SocketCodecs() {
    }
}
