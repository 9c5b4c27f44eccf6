package nz.co.dalralix.david.profiler;

/**
 * Enumerates the states in which a thread may be. Ordinals index StateCounts arrays and are
 * written to the wire, so reordering the constants changes the stored format.
 */
public enum ThreadCategory {
    /** Represents all thread states counted together */
    TOTAL,
    /** The thread was waiting for another thread */
    WAITING,
    /** The thread was blocked on a monitor */
    BLOCKED,
    /** The thread was in a runnable state */
    RUNNABLE,
    NET_IO,
    COUNT;
}
