/*
 * Holds profiling session details that ReportWriter.toProperties turns into properties.
 */
package nz.co.dalralix.david.encoding;

import nz.co.dalralix.david.profiler.StateCounts;

/**
 * Information relating to a profiling session.
 */
public final class SessionInfo {
    public String hostname;
    public String processName;
    public java.util.Date start;
    public java.util.Date end;
    public StateCounts costs;
    public String version;
    /**
     * -1 means unset, and toProperties omits negative counts; pruneLevel and pruneCount are filled
     * in during pruning.
     */
    public int sampleCount = -1;
    public int samplingInterval = -1;
    public int size = -1;
    int pruneLevel = -1;
    int pruneCount = -1;
    public Stats sampleTime, parseTime, waitTime, dumpTime;
}
