/*
 * Wraps a FrameKey as a node of the call tree and exposes its three parts. toString builds the
 * display name once and caches it, and compareTo orders nodes by their keys. Every node builds its
 * name with one static builder while holding that builder's lock.
 */
package nz.co.dalralix.david.profiler;

/**
 * Represents a distinct method reference in a call tree.
 */
public class FrameNode implements Comparable {
    private static StringBuilder builder = new StringBuilder();

    private static String buildName(FrameKey fk){
        synchronized(builder) {
            builder.setLength(0);
            // The location is appended with no separator, so class a.B and method run give a.B.run
            // followed directly by the location text.
            builder.append(fk.className).append('.').append(fk.methodName).append(fk.location);
            return builder.toString();
        }
    }

    private volatile String cachedName;
    public final FrameKey key;

    public FrameNode(FrameKey key){
        this.key = key;
    }

    public final String getClassName() { return key.className; }
    public final String getMethodName() { return key.methodName; }
    public final String getLocation() { return key.location; }
    @Override
    public String toString(){
        // Two threads may both build the name at once. Each builds an equal string, and the
        // volatile field publishes whichever is written last.
        if(cachedName == null){
            cachedName = buildName(key);
        }
        return cachedName;
    }

    @Override
    public int compareTo(Object o) {
        FrameNode other = (FrameNode)o;
        return key.compareFrames(other.key);
    }
}
