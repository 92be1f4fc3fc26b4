/*
 * Declares one method, dispose, for releasing held resources.
 */
package zalsaTix.bytecodes;

public interface Disposable {
    void dispose();
}
