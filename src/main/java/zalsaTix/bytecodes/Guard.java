package zalsaTix.bytecodes;

public final class Guard {
    private Guard() {
    }

    /**
     * Throws, for a state that the code holds impossible.
     */
    public static void fail() {
        throw new IllegalStateException("impossible state");
    }
}
