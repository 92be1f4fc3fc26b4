/*
 * Base for replica caches that each hold a buffer taken from BufferPool at construction and a
 * recycler; subclasses supply emptiness, seeking, readers and package loading, and create picks
 * LastSwapCache when the configured swap type is Last and SwapCache otherwise.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

public abstract class CacheBase implements Disposable {

    BinaryBuffer buffer = BufferPool.acquire();
    IBoxRecycler recycler;

    public CacheBase(IBoxRecycler recycler) {
        this.recycler = recycler;
    }

    protected BinaryBuffer getBuffer() {
        return buffer;
    }

    protected IBoxRecycler getRecycler() {
        return recycler;
    }

    @Override
    public void dispose() {
        release(false);
    }

    public abstract boolean isEmpty();

    public abstract void seek(long offset);

    public abstract CacheReader createReader();

    public abstract void load(ReplicaPackage pack);

    /**
     * Here complete is ignored: both fields become null, so getBuffer and getRecycler return null
     * afterwards; dispose calls this with false.
     */
    public void release(boolean complete) {
        buffer = null;
        recycler = null;
    }

    public static CacheBase create(DatabaseConfig config, String file, IBoxRecycler recycler) {
        if (config.GetSwapType() == SwapType.Last) {
            return new LastSwapCache(file, config, recycler);
        } else {
            return new SwapCache(file, config, recycler);
        }
    }

}
