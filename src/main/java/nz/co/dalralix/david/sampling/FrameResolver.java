package nz.co.dalralix.david.sampling;

/**
 * Resolves the names held by the stack frame objects that samplers record.
 */
public interface FrameResolver {
    /**
     * The name of the class containing the executing method in the specified frame.
     * @param frame The frame to resolve.
     * @return The name of the class executing the frame method.
     */
    String className(Object frame);

    /**
     * The name of the executing method in the specified frame.
     * @param frame The frame to resolve.
     * @return The name of the method executing in the specified frame.
     */
    String methodName(Object frame);
}
