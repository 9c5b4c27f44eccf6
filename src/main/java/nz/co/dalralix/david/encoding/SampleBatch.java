package nz.co.dalralix.david.encoding;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of samples.
 */
public final class SampleBatch {
    /**
     * The time that all samples were taken at.
     */
    public long time;
    /**
     * Holds the IndexedCosts entries built by addToSkeleton.
     */
    public final List<IndexedCosts> samples = new ArrayList<>();
    public SessionInfo info;

    public SampleBatch(long time, SessionInfo info) {
        this.time = time;
        this.info = info;
    }
}
