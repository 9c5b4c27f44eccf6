package nz.co.dalralix.david.encoding;

/**
 * Summary of one latency series: the mean in nanoseconds, the percentiles in whole milliseconds.
 */
public final class Stats {
    public double mean;
    public long min, p10, lowerQuartile, median, upperQuartile, p90, max;
}
