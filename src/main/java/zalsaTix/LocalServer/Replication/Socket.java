package zalsaTix.LocalServer.Replication;

import java.util.UUID;

public class Socket {
    public UUID ID;

    public Socket(UUID id) {
        ID = id;
    }

    /**
     * A socket whose ID is all zeros.
     */
    public static Socket Empty() {
        return new Socket(new UUID(0L, 0L));
    }
}
