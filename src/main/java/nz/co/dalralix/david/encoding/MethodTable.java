/*
 * Assigns each distinct method a dense integer id, starting at 0, in the order methods are first
 * seen.
 */
package nz.co.dalralix.david.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of methods to ids for wire encoding.
 */
public final class MethodTable {
    final Map<MethodKey, Integer> ids = new HashMap<>();

    public final synchronized int idOf(String className, String methodName, String descriptor) {
        MethodKey key = new MethodKey(className, methodName, descriptor);
        Integer id = ids.get(key);
        if (id == null) {
            // The next id is the current size, so ids stay within 0..size-1, which writeMethods
            // relies on to index its array.
            id = ids.size();
            this.ids.put(key, id);
        }
        return id;
    }

    public final int size() {
        return ids.size();
    }
}
