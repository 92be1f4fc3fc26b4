/*
 * An ArrayList with insert(index, item), which shifts later elements one place right.
 */
package zalsaTix.bytecodes;

import java.util.ArrayList;

public class ObjectList<T> extends ArrayList<T> {
    public ObjectList() {
    }

    public ObjectList(int capacity) {
        super(capacity);
    }

    public void insert(int index, T item) {
        add(index, item);
    }
}
