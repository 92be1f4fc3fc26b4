package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Holds one package in its file: each load merges the held package with the new one, the new one
 * winning, and writes the result in place of the old.
 */
public class LastSwapCache extends SwapCache {

    public LastSwapCache(String file, DatabaseConfig config, IBoxRecycler recycler) {
        super(file, config, recycler);
    }

    @Override
    public void load(ReplicaPackage pack) {
        ReplicaPackage held = new CacheReader(file, 0).read();
        if (held != null) {
            pack = ReplicaPackage.merge(held, pack);
        }
        try {
            file.setLength(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.load(pack);
    }
}
