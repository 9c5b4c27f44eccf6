/*
 * Callbacks around one sample; SampleTimer expects beginSample before endSample.
 */
package nz.co.dalralix.david.sampling;

public interface SampleListener {
  void beginSample();
  
  void endSample();
}
