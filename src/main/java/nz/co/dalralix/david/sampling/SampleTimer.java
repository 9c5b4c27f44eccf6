/*
 * Splits each sampling cycle into four nanosecond intervals, using timestamps set by Profiler
 * (sampleBegin before the sleep, sampleEnd after it) and by the beginSample and endSample
 * callbacks. endSample records the intervals into the four LatencyStats; the two that reach back
 * into the previous cycle are skipped until one endSample has set lastEnd. reset clears the stats
 * but keeps lastEnd.
 */
package nz.co.dalralix.david.sampling;

public final class SampleTimer implements SampleListener {
  long sampleBegin = 0L;
  
  long sampleEnd = 0L;
  
  private long parseStart = 0L;
  
  private long lastEnd = 0L;
  
  final LatencyStats waitStats = new LatencyStats(this);
  
  final LatencyStats sampleStats = new LatencyStats(this);
  
  final LatencyStats parseStats = new LatencyStats(this);
  
  final LatencyStats dumpStats = new LatencyStats(this);
  
  public final void reset() {
    this.waitStats.clear();
    this.sampleStats.clear();
    this.parseStats.clear();
    this.dumpStats.clear();
  }
  
  @Override
  public final void beginSample() {
    this.parseStart = System.nanoTime();
  }
  
  @Override
  public final void endSample() {
    long endTime = System.nanoTime();
    if (this.lastEnd != 0L) {
      this.waitStats.add(this.sampleBegin - this.lastEnd);
      this.sampleStats.add(this.sampleEnd - this.sampleBegin);
    } 
    this.parseStats.add(this.parseStart - this.sampleEnd);
    this.dumpStats.add(endTime - this.parseStart);
    this.lastEnd = endTime;
  }
}
