package nz.co.dalralix.david.encoding;

import java.util.HashSet;
import java.util.Set;
import nz.co.dalralix.david.profiler.CallTracker;
import nz.co.dalralix.david.profiler.ChildTreeNode;
import nz.co.dalralix.david.profiler.CountedFrameNode;
import nz.co.dalralix.david.profiler.FrameKey;
import nz.co.dalralix.david.profiler.StateCounts;
import nz.co.dalralix.david.profiler.ThreadCategory;
import nz.co.dalralix.david.profiler.TreeNodeFactory;

/**
 * Prunes leaf nodes whose methods hold too small a share of the total cost in every category.
 */
public final class MethodPruner implements Pruner {
    private int pruneLevel;
    /**
     * Frame keys of methods kept by the last begin; it is cleared on each call.
     */
    private Set<FrameKey> keptIds;
    private int junctions;
    private int roots;
    private int keptCount;

    MethodPruner(int pruneLevel) {
        this.pruneLevel = pruneLevel;
        keptIds = new HashSet<>();
        junctions = 0;
        roots = 0;
        keptCount = 0;
    }

    /**
     * call this once the session pruning has finished.
     */
    @Override
    public final void finish() {
        System.out.println(String
                .format("Kept %s, roots %s, junctions %s", keptCount, roots, junctions));
    }

    /**
     * Check if something should be pruned. Only leaf nodes at least two levels below the root are pruned.
     */
    @Override
    public final boolean shouldPrune(nz.co.dalralix.david.profiler.TreeNode n) {
        ChildTreeNode node = (ChildTreeNode) n;
        if (node.getChildCount() > 0) {
            junctions++;
            return false;
        }

        // Preserve node if no parent, or parent is a root.
        if (node.getParent() == null || ((ChildTreeNode) node.getParent()).getParent() == null) {
            roots++;
            return false;
        }

        // Keys come from CallTracker.resolve, so frames merged there are kept or dropped together.
        if (keptIds.contains(node.frame.key)) {
            keptCount++;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects the methods whose cost in some category is a large enough share of the total for the prune level.
     */
    @Override
    public final boolean begin(SessionInfo info, CallTracker tree) {
        // The cast comes before the level check, so the tracker must be a TreeNodeFactory even
        // when pruning is off.
        TreeNodeFactory factory = (TreeNodeFactory) tree;
        // The level is recorded even when it is 0 or negative, so the report still shows it.
        info.pruneLevel = pruneLevel;

        if (pruneLevel <= 0) {
            return false;
        }

        keptIds.clear();
        final int threshold = 1000;
        final int percentile = 10;
        // A method is kept when its cost in any category exceeds about required/1000 of that
        // category's total, capped at 1%. For example, with level 5 and a total of 100000,
        // 500000/costs < 1000 needs costs of at least 501.
        int required = Math.min(percentile, pruneLevel);
        for (CountedFrameNode fr : tree.methodRefs()) {
            // Frames with no counts read as all zero and are never kept.
            StateCounts targetCosts = fr.counts == null ? StateCounts.EMPTY : fr.counts;
            for (ThreadCategory state : ThreadCategory.values()) {
                long costs = targetCosts.getCount(state);
                long total = factory.totals.getCount(state);
                // The costs != 0 test also avoids dividing by zero. required * total is computed
                // as a long because total is long.
                if (costs != 0 && ((required * total) / costs) < threshold) {
                    keptIds.add(fr.key);
                    break;
                }
            }
        }
        System.out.println("Keeping " + keptIds.size() + " methods out of " + tree.methodRefs()
                .size());
        return true;
    }
}
