/*
 * Thread meant to run at JVM shutdown; it stops the given Uploader and waits for its worker to
 * end, ignoring an interrupt during that wait.
 */
package nz.co.dalralix.david.uploader;

final class ShutdownHook extends Thread {
  private Uploader uploader;

  ShutdownHook(String name, Uploader uploader) {
    super(name);
    this.uploader = uploader;
  }

  @Override
  public final void run() {
    try {
      uploader.stop();
    } catch (InterruptedException ie) {
      // Assume this is Ok.
    }
  }
}
