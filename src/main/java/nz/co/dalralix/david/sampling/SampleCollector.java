package nz.co.dalralix.david.sampling;

import nz.co.dalralix.david.profiler.CountedFrameNode;
import nz.co.dalralix.david.profiler.ThreadCategory;
import nz.co.dalralix.david.profiler.TreeNodeFactory;

/**
 * Collects samples into a call tree.
 */
public final class SampleCollector {
    /**
     * Supplies the class and method names of the opaque frame objects passed to record.
     */
    private final FrameResolver resolver;
    private TreeNodeFactory tree = new TreeNodeFactory();

    public SampleCollector(FrameResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Returns the collected samples and starts a new tree.
     *
     * @return the populated tree.
     */
    public final TreeNodeFactory drainTree() {
        // The caller owns the returned tree. Samples recorded after the swap go only into the new
        // tree.
        var ret = tree;
        tree = new TreeNodeFactory();
        return ret;
    }

    /**
     * Record a sample into the tree.
     *
     * @param threadGroup The name of the thread group to group the sample under, or {@code null} if no grouping should be applied.
     * @param state The thread state the sample was taken in.
     * @param inNative {@code true} if the sample was taken in native code, {@code false} otherwise.
     * @param data An array in which the samples frames are stored. The first entry is the top of the stack. The first {@code depth} entries
     *             are the frames that make up the stack.
     * @param depth The number of frames in the stack provided in the {@code data} array.
     */
    public final void record(String threadGroup, Thread.State state, boolean inNative, Object[] data, int depth) {
        // Ignore empty stacks and skip the sample if the thread state has no category.
        if (depth <= 0)
            return;
        // data[0] is the top of the stack, so only the executing frame decides the category.
        var category = categorize(state, inNative, data[0]);
        // NEW and TERMINATED states map to null, so those samples are dropped.
        if (category == null)
            return;
        addSample(tree, threadGroup, category, data, depth);
    }

    /**
     * Blocked and waiting states map directly. Every other state is RUNNABLE unless the top frame
     * matches one of the names below.
     */
    private ThreadCategory categorize(Thread.State state, boolean inNative, Object topFrame) {
        return switch (state) {
            case NEW -> null;
            case TERMINATED -> null;
            case BLOCKED -> ThreadCategory.BLOCKED;
            case WAITING, TIMED_WAITING -> ThreadCategory.WAITING;
            default -> {
                // We attempt to classify current stack state further based on the top frame.
                var className = resolver.className(topFrame);
                // These checks run only for native frames: a thread sitting in native I/O or a
                // native wait reports as RUNNABLE but is classified as NET_IO or WAITING.
                if (inNative) {
                    if (className.startsWith("java.net") || className.startsWith("java.io") || className.startsWith("java.nio") || className.startsWith("sun.nio"))
                        yield ThreadCategory.NET_IO;
                    if (className.equals("com.orchestral.rhapsody.file.spi.NativeFileHandleImpl"))
                        yield ThreadCategory.NET_IO;
                    if (className.equals("io.netty.channel.epoll.Native") || className.equals("io.grpc.netty.shaded.io.netty.channel.epoll.Native"))
                        yield ThreadCategory.NET_IO;
                    // The method name is resolved only after the class name matches, since &&
                    // short-circuits.
                    if (className.equals("java.lang.Object") && resolver.methodName(topFrame).equals("wait"))
                        yield ThreadCategory.WAITING;
                    if (className.equals("java.lang.ref.Reference") && resolver.methodName(topFrame).equals("waitForReferencePendingList"))
                        yield ThreadCategory.WAITING;
                }
                // This check applies whether or not the frame is native.
                if (className.equals("java.lang.VirtualThread") && resolver.methodName(topFrame).equals("takeVirtualThreadListToUnblock"))
                    yield ThreadCategory.WAITING;
                yield ThreadCategory.RUNNABLE;
            }
        };
    }

    /**
     * Adds a sample into the specified tree.
     * <p>
     * The frame array holds the top of the stack first, so it is walked from the last entry to the first.
     *
     * @param factory The tree to add to.
     * @param threadGroup The name of the thread group this sample was recorded in, or {@code null} if no thread group.
     * @param state The threads collected state.
     * @param frames The collected frames, the top of the stack first.
     * @param stackDepth The depth of the stack held in {@code frames}.
     */
    private void addSample(TreeNodeFactory factory, String threadGroup, ThreadCategory state, Object[] frames, int stackDepth) {
        var node = factory.root;
        // Find or add a frame for the thread group.
        if (threadGroup != null)
            node = node.findOrAddChild(factory, (CountedFrameNode)factory.resolve("ThreadGroup", threadGroup, "()"));

        // Find or add the remaining frame hierarchy as necessary.
        for (int index = stackDepth - 1; index >= 0; index--) {
            var frame = frames[index];
            // The signature is always "()", so overloads of the same class and method share one
            // node.
            node = node.findOrAddChild(factory, (CountedFrameNode) factory.resolve(resolver.className(frame), resolver.methodName(frame), "()"));
        }
        // Record the sample state on the leaf node, its frame and the tree totals.
        node.recordState(state);
        ((CountedFrameNode)node.frame).recordState(state);
        // Each sample counts once in the tree totals, on top of the leaf node and its frame.
        factory.totals.increment(state);
    }
}
