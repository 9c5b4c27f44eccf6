package nz.co.dalralix.david.encoding;

import nz.co.dalralix.david.profiler.CallTracker;
import nz.co.dalralix.david.profiler.TreeNodeFactory;

/**
 * A set of events from a point in time.
 */
public final class Sample {
    /**
     * The time the samples were taken.
     */
    long time;
    SessionInfo info;
    /**
     * MethodPruner.begin casts this to TreeNodeFactory, so the constructor takes only that type.
     */
    CallTracker tracker;

    public Sample() {
    }

    public Sample(long time, SessionInfo info, TreeNodeFactory tracker) {
        this.time = time;
        this.tracker = tracker;
        this.info = info;
    }
}
