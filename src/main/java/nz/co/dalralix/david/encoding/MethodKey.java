/*
 * Identifies a method by class name, method name and descriptor, for use as a hash map key; the
 * hash is computed once at construction, and equality compares the stored hash before the three
 * strings.
 */
package nz.co.dalralix.david.encoding;

/**
 * A method identified by its class, name and descriptor.
 */
public final class MethodKey {
    final String className;
    final String methodName;
    final String descriptor;
    private final int hash;

    public MethodKey(String className, String methodName, String descriptor) {
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        // Uses the same 31-based combination as a typical generated hashCode, with a null field
        // counting as 0.
        int r = 31 + (this.className == null ? 0 : this.className.hashCode());
        this.hash = 31 * (r * 31 + (this.methodName == null ? 0 : this.methodName
                .hashCode())) + (this.descriptor == null ? 0 : this.descriptor.hashCode());
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final boolean equals(Object r) {
        if (this == r) return true;
        if (r == null) return false;
        MethodKey other = (MethodKey) r;
        return hash == other.hash && className.equals(other.className) && methodName
                .equals(other.methodName) && descriptor.equals(other.descriptor);
    }
}
