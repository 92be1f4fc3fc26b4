/*
 * Holds the SwapType that CacheBase.create uses to choose a cache class.
 */
package zalsaTix.LocalServer;

public class DatabaseConfig {
    private final SwapType swapType;

    public DatabaseConfig(SwapType swapType) {
        this.swapType = swapType;
    }

    public SwapType GetSwapType() {
        return swapType;
    }
}
