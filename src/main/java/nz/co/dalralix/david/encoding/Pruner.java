package nz.co.dalralix.david.encoding;

import nz.co.dalralix.david.profiler.CallTracker;

/**
 * Decides which nodes of a call tree are pruned.
 */
public interface Pruner {
    /**
     * Returning false makes Profile skip shouldPrune and finish for that sample.
     */
    default boolean begin(SessionInfo info, CallTracker tracker) {
        return false;
    }

    boolean shouldPrune(nz.co.dalralix.david.profiler.TreeNode node);

    default void finish() {
    }

    static MethodPruner create(int pruneLevel) {
        return new MethodPruner(pruneLevel);
    }
}
