package zalsaTix.bytecodes;

/**
 * The type of ReplicaPackage.parent.
 */
public interface ReplicaParent {
}
