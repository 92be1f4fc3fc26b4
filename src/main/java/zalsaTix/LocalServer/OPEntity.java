package zalsaTix.LocalServer;

/**
 * One entity operation carried by a replication package. Value holds the IndexSignature of the
 * record.
 */
public class OPEntity {
    public ActionType ActionType;
    public String TableName;
    public Object Value;
    public int Length;
    public Object Key;
}
