package nz.co.dalralix.david.encoding;

import nz.co.dalralix.david.profiler.StateCounts;

/**
 * A tree cost indexed to a node of the skeleton tree.
 */
final class IndexedCosts {
    /**
     * Pre-order skeleton position at the time this batch was merged.
     */
    public int index;
    public StateCounts costs;

    public IndexedCosts(int index, StateCounts costs) {
        this.index = index;
        this.costs = costs;
    }
}
