/*
 * Deletes an archive file after its upload, running on the profiler's executor. If the path is no
 * longer a regular file it does nothing. If deletion throws, it logs the error and reschedules
 * itself one minute later, recording the new future in pendingCleanups so that UploadTask does not
 * queue a second cleanup for the same file.
 */
package nz.co.dalralix.david.sampling;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import nz.co.dalralix.david.sampling.upload.ProfileUploader;

final class CleanupTask implements Runnable {
  final Path file;
  
  private Profiler profiler;
  
  public CleanupTask(Profiler profiler, Path file) {
    this.profiler = profiler;
    this.file = file;
  }
  
  @Override
  public final void run() {
    // NOFOLLOW_LINKS makes a symbolic link count as not a regular file, so a link is never passed
    // to deleteArchive.
    if (!Files.isRegularFile(this.file, LinkOption.NOFOLLOW_LINKS))
      return; 
    try {
      ProfileUploader.deleteArchive(this.profiler.log, this.file);
    } catch (IOException e) {
      this.profiler.log.write("ERROR", "Error during cleanup: " + e.getMessage());
      Runnable task = this;
      try {
        ScheduledFuture future = this.profiler.executor.schedule(task, 1L, TimeUnit.MINUTES);
        if (task instanceof UploadTask) {
          UploadTask t = (UploadTask)task;
          this.profiler.pendingUploads.put(t.file, future);
        } 
        if (task instanceof CleanupTask) {
          CleanupTask t = (CleanupTask)task;
          this.profiler.pendingCleanups.put(t.file, future);
        } 
      } catch (RejectedExecutionException ex) {
        this.profiler.log.write("ERROR", "Task failed after shutdown, will not be retried");
      } 
    } 
  }
}
