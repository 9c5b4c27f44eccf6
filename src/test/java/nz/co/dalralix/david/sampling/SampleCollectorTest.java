/*
 * Records hand-built StackTraceElement stacks into SampleCollector and inspects the drained tree.
 * The category helper records exactly one sample and drains at once, so each call reads a fresh
 * tree, and a count of 1 names the category chosen. The group test shows that a thread group name
 * adds a level above the stack and that a zero depth is skipped.
 */
package nz.co.dalralix.david.sampling;

import static org.junit.jupiter.api.Assertions.*;

import nz.co.dalralix.david.profiler.ThreadCategory;
import nz.co.dalralix.david.profiler.TreeNode;
import nz.co.dalralix.david.profiler.TreeNodeFactory;
import org.junit.jupiter.api.Test;

class SampleCollectorTest {
    private final SampleCollector collector = new SampleCollector(new FrameResolver() {
        @Override
        public String className(Object frame) {
            return ((StackTraceElement) frame).getClassName();
        }

        @Override
        public String methodName(Object frame) {
            return ((StackTraceElement) frame).getMethodName();
        }
    });

    private static StackTraceElement frame(String className, String methodName) {
        return new StackTraceElement(className, methodName, null, -1);
    }

    /** Records one sample with the given top frame over app.Main.main and returns its category. */
    private ThreadCategory category(Thread.State state, boolean inNative, String className, String methodName) {
        // The stack is given top first, and depth 2 uses both frames.
        collector.record(null, state, inNative, new Object[]{frame(className, methodName), frame("app.Main", "main")}, 2);
        TreeNodeFactory tree = collector.drainTree();
        // TOTAL is skipped because it would also read 1 for any counted sample.
        for (ThreadCategory c : ThreadCategory.values())
            if (c != ThreadCategory.TOTAL && tree.totals.getCount(c) == 1)
                return c;
        // When no category was counted, the sample must have been dropped altogether.
        assertEquals(0, tree.totals.getCount(ThreadCategory.TOTAL));
        return null;
    }

    @Test
    void categorisesByStateAndTopFrame() {
        // The same state splits by native flag and top frame: native socketRead0 counts as network
        // I/O, while the plain read counts as runnable.
        assertEquals(ThreadCategory.NET_IO, category(Thread.State.RUNNABLE, true, "java.net.SocketInputStream", "socketRead0"));
        assertEquals(ThreadCategory.RUNNABLE, category(Thread.State.RUNNABLE, false, "java.net.SocketInputStream", "read"));
        // A native Object.wait counts as waiting even though the thread state is RUNNABLE, while
        // another native method stays runnable.
        assertEquals(ThreadCategory.WAITING, category(Thread.State.RUNNABLE, true, "java.lang.Object", "wait"));
        assertEquals(ThreadCategory.RUNNABLE, category(Thread.State.RUNNABLE, true, "java.lang.Object", "hashCode"));
        assertEquals(ThreadCategory.WAITING, category(Thread.State.RUNNABLE, false, "java.lang.VirtualThread", "takeVirtualThreadListToUnblock"));
        assertEquals(ThreadCategory.BLOCKED, category(Thread.State.BLOCKED, false, "app.Lock", "take"));
        assertEquals(ThreadCategory.WAITING, category(Thread.State.TIMED_WAITING, false, "java.lang.Thread", "sleep"));
        // NEW and TERMINATED threads are counted in no category.
        assertNull(category(Thread.State.NEW, false, "app.Main", "run"));
        assertNull(category(Thread.State.TERMINATED, false, "app.Main", "run"));
    }

    @Test
    void foldsStacksUnderTheirThreadGroup() {
        Object[] stack = {frame("app.Work", "step"), frame("app.Main", "main")};
        collector.record("pool", Thread.State.RUNNABLE, false, stack, 2);
        collector.record("pool", Thread.State.RUNNABLE, false, stack, 2);
        // A depth of 0 records nothing, which the total of 2 confirms.
        collector.record("pool", Thread.State.RUNNABLE, false, stack, 0);
        TreeNodeFactory tree = collector.drainTree();
        assertEquals(2, tree.totals.getCount(ThreadCategory.TOTAL));
        // The group node sits directly under the root, as a ThreadGroup class frame with the group
        // name as its method.
        TreeNode group = tree.root.getFirstChild();
        assertEquals("ThreadGroup", group.frame.getClassName());
        assertEquals("pool", group.frame.getMethodName());
        // The leaf is two levels below the group, under main, so stacks are stored root first.
        TreeNode leaf = group.getFirstChild().getFirstChild();
        assertEquals("step", leaf.frame.getMethodName());
        assertEquals(2, leaf.getCounts().getCount(ThreadCategory.RUNNABLE));
        assertEquals(1, group.getChildCount());
        // Draining again gives an empty tree, since the previous drain took everything.
        assertEquals(0, collector.drainTree().totals.getCount(ThreadCategory.TOTAL));
    }
}
