package zalsaTix.LocalServer.Replication;

/**
 * Implemented by the library's caller and handed to CacheBase.create.
 */
public interface IBoxRecycler {
}
