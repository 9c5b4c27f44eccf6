/*
 * Checks StateCounts: counting by category with TOTAL as the running sum, merging one set into
 * another, and the shared EMPTY instance that refuses changes.
 */
package nz.co.dalralix.david.profiler;

import static nz.co.dalralix.david.profiler.ThreadCategory.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StateCountsTest {
    private static StateCounts of(ThreadCategory... states) {
        StateCounts c = new StateCounts();
        for (ThreadCategory s : states)
            c.increment(s);
        return c;
    }

    @Test
    void promotesToAllStatesOnASecondState() {
        StateCounts c = of(RUNNABLE, RUNNABLE);
        assertEquals(2, c.getCount(TOTAL));
        assertEquals(0, c.getCount(WAITING));
        // Adding a second category after two RUNNABLE counts must keep both earlier counts.
        c.increment(WAITING);
        assertEquals(2, c.getCount(RUNNABLE));
        assertEquals(1, c.getCount(WAITING));
        assertEquals(3, c.getCount(TOTAL));
        assertTrue(new StateCounts().isEmpty());
        // EMPTY is shared, so it throws instead of counting.
        assertThrows(UnsupportedOperationException.class, () -> StateCounts.EMPTY.increment(RUNNABLE));
    }

    @Test
    void mergeAddsCountsAndLeavesTheArgument() {
        StateCounts same = of(BLOCKED);
        // Merging counts of the same single category adds them.
        same.merge(of(BLOCKED, BLOCKED));
        assertEquals(of(BLOCKED, BLOCKED, BLOCKED), same);

        StateCounts into = of(RUNNABLE);
        StateCounts other = of(NET_IO, WAITING);
        into.merge(other);
        assertEquals(of(RUNNABLE, NET_IO, WAITING), into);
        assertEquals(3, into.getCount(TOTAL));
        // merge leaves its argument unchanged.
        assertEquals(of(NET_IO, WAITING), other);

        StateCounts empty = new StateCounts();
        // Merging into a fresh instance copies both the category count and the total.
        empty.merge(of(WAITING));
        assertEquals(1, empty.getCount(WAITING));
        assertEquals(1, empty.getCount(TOTAL));
    }
}
