/*
 * Profiler calls open once, sample each period, getStats at each save, and close at the end.
 */
package nz.co.dalralix.david.sampling;

import nz.co.dalralix.david.profiler.TreeNodeFactory;

public interface Sampler {
  void open();
  
  void sample(SampleListener listener);
  
  void close();
  
  TreeNodeFactory getStats();
}
