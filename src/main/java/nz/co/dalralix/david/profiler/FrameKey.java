/*
 * Key for one method frame, made of class name, method name and location, used to hash, compare
 * and order frames; FrameNode orders itself through compareFrames. The key is mutable: set fills
 * all three fields, caches their combined hash and returns this so calls can chain. set therefore
 * has to run before the key is hashed, compared or ordered.
 */
package nz.co.dalralix.david.profiler;

public final class FrameKey implements Comparable {
    String className;
    String methodName;
    String location;
    private int hash;

    public final FrameKey set(String className, String methodName, String location) {
        this.className = className;
        this.methodName = methodName;
        this.location = location;
        // The fields are package-visible, so writing them directly instead of through set would
        // leave this cached hash stale.
        hash = (((31 + className.hashCode()) * 31 + methodName.hashCode()) * 31 + location.hashCode());
        return this;
    }
    
    @Override
    public final int hashCode(){
        return hash;
    }
    
    @Override
    public final boolean equals(Object o){
        if(this == o){
            return true;
        }
        FrameKey other = (FrameKey)o;
        // Comparing the cached hashes first rejects keys whose hashes differ before any string is
        // compared.
        return this.hash == other.hash &&
            this.className.equals(other.className) &&
            this.methodName.equals(other.methodName) &&
            this.location.equals(other.location);
    }
    
    public final int compareFrames(FrameKey other) {
        int ret;
        // Orders by class name, then method name, then location, each by String.compareTo.
        if((ret = className.compareTo(other.className)) != 0) {
            return ret;
        } else if((ret = methodName.compareTo(other.methodName)) != 0) {
            return ret;
        } else {
            return location.compareTo(other.location);
        }
    }

    @Override
    public final int compareTo(Object o) {
        FrameKey other = (FrameKey)o;
        return compareFrames(other);
    }
}
