/*
 * Interns stack frames so each distinct class, method and location maps to one CountedFrameNode,
 * which methodRefs exposes for cost scans; subclasses supply the node and frame objects. Names of
 * generated reflection accessors and proxy classes are collapsed first, so numbered variants share
 * a frame.
 */
package nz.co.dalralix.david.profiler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the call tree starting at an entry point, and keeps one frame per
 * distinct method.
 */
public abstract class CallTracker {
    private final Map<FrameKey, CountedFrameNode> cache = new HashMap<>();
    public final TreeNode root;
    /**
     * Reused as the lookup key so that a lookup which hits the cache allocates nothing.
     */
    private FrameKey pendingKey = new FrameKey();

    public CallTracker() {
        root = createNode(null, null);
    }

    public abstract ChildTreeNode createNode(FrameNode frame, TreeNode parent);

    public abstract CountedFrameNode createMethodRef(FrameKey key);

    public final FrameNode resolve(String className, String methodName,
                                   String location) {
        // Generated reflection accessors and proxy classes each share one name,
        // so they resolve to a single frame.
        String resolvedClass;
        // Example: invoke on sun.reflect.GeneratedMethodAccessor17 resolves to the shared XXXX
        // name.
        if (methodName.equals("invoke") &&
                className.startsWith("sun.reflect.GeneratedMethodAccessor"))
            resolvedClass = "sun.reflect.GeneratedMethodAccessorXXXX";
        else if (methodName.equals("newInstance") &&
                className.startsWith("sun.reflect.GeneratedConstructorAccessor"))
            resolvedClass = "sun.reflect.GeneratedConstructorAccessorXXXX";
        else if (className.startsWith("com.sun.proxy.$Proxy"))
            resolvedClass = "com.sun.proxy.$ProxyXXXX";
        else
            resolvedClass = className;
        FrameKey key = pendingKey;
        key.set(resolvedClass, methodName, location);
        CountedFrameNode node = cache.get(key);
        if (node == null) {
            node = createMethodRef(key);
            cache.put(key, node);
            // The key now belongs to the cache and must not change, so a fresh one replaces it for
            // later lookups.
            pendingKey = new FrameKey();
        }
        return node;
    }

    public final Collection<CountedFrameNode> methodRefs() {
        return cache.values();
    }
}
