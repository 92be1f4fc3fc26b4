package zalsaTix.LocalServer;

/**
 * The operation that an OPEntity records.
 */
public enum ActionType {
    Insert,
    Update,
    Delete
}
