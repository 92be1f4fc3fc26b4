package zalsaTix.bytecodes;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map kept in insertion order that for-each walks as its entries.
 */
public class NamedMap<K, V> extends LinkedHashMap<K, V> implements Iterable<Map.Entry<K, V>> {
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entrySet().iterator();
    }
}
