/*
 * Accumulates nanosecond durations in an array that starts at 1024 slots and doubles when full,
 * plus a running total for the mean. clear keeps the array and its capacity. getPercentile reads
 * samples[0..count) as if sorted ascending and returns whole milliseconds; with count 10 and p 25
 * it reads index 2, and p 100 is capped at index 9.
 */
package nz.co.dalralix.david.sampling;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class LatencyStats {
  private long total;
  
  int count;
  
  long[] samples;
  
  private SampleTimer owner;
  
  public LatencyStats(SampleTimer owner) {
    this.owner = owner;
    this.total = 0L;
    this.count = 0;
    this.samples = new long[1024];
  }
  
  public final void add(long x) {
    if (this.count == this.samples.length)
      this.samples = Arrays.copyOf(this.samples, this.samples.length << 1); 
    this.samples[this.count] = x;
    this.total += x;
    this.count++;
  }
  
  public final void clear() {
    this.count = 0;
    this.total = 0L;
  }
  
  /**
   * The result stays in nanoseconds, unlike getPercentile.
   */
  public final double getMean() {
    if (this.count == 0)
      return 0.0D; 
    return (double) this.total / this.count;
  }
  
  public final long getPercentile(int p) {
    if (this.count == 0)
      return 0L; 
    int n = Math.min(this.count - 1, this.count * p / 100);
    return TimeUnit.NANOSECONDS.toMillis(this.samples[n]);
  }
}
