package nz.co.dalralix.david.profiler;

/**
 * Represents a distinct method reference in a call tree, together with counts of
 * the thread states in which the method was seen.
 */
public final class CountedFrameNode extends FrameNode {
    public StateCounts counts = new StateCounts();

    public CountedFrameNode(FrameKey method){
        super(method);
    }
    
    /**
     * Counts for this method across all its call paths. The counts object is recreated if the
     * public field was set to null.
     */
    public final void recordState(ThreadCategory state) {
        if(counts == null){
            counts = new StateCounts();
        }
        counts.increment(state);
    }
}
