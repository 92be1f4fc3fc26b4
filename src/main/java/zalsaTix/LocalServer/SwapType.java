package zalsaTix.LocalServer;

/**
 * How a swap cache keeps packages: All keeps every package, Last keeps one merged package.
 */
public enum SwapType {
    All,
    Last
}
