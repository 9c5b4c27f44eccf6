/*
 * Uploads one archive file with exponential backoff, then queues its deletion. It skips paths that
 * are no longer regular files. After a successful upload it submits a CleanupTask unless one is
 * pending, running it inline once the executor is shut down. On an IOException it reschedules
 * itself and records the future in pendingUploads, so PersistTask does not queue a second upload.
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

final class UploadTask implements Runnable {
  final Path file;
  
  private long retryDelay;
  
  private Profiler profiler;
  
  public UploadTask(Profiler profiler, Path file) {
    this.profiler = profiler;
    // Starts at 56,250 ms, and each failure doubles it up to one hour: 112,500, 225,000, 450,000,
    // 900,000, 1,800,000, then 3,600,000.
    this.retryDelay = Profiler.oneHourMillis / 64L;
    this.file = file;
  }
  
  @Override
  public final void run() {
    if (!Files.isRegularFile(this.file, LinkOption.NOFOLLOW_LINKS))
      return; 
    try {
      ProfileUploader.upload(this.profiler.log, this.profiler.uploadUrl, this.profiler.uploadKey, this.file);
      ScheduledFuture<?> cleanupTask = this.profiler.pendingCleanups.get(this.file);
      if (cleanupTask == null || cleanupTask.isDone()) {
        Runnable task = new CleanupTask(this.profiler, this.file);
        if (this.profiler.executor.isShutdown()) {
          task.run();
          return;
        } 
        this.profiler.executor.submit(task);
      } 
    } catch (IOException e) {
      this.profiler.log.write("ERROR", "Error during upload: " + e.getMessage());
      // toMinutes truncates, so the first retry is logged as 0 minutes.
      this.profiler.log.write("ERROR", "Will retry upload in " + TimeUnit.MILLISECONDS.toMinutes(this.retryDelay) + " minutes");
      Runnable task = this;
      try {
        ScheduledFuture future = this.profiler.executor.schedule(task, this.retryDelay, TimeUnit.MILLISECONDS);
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
      // The doubling happens after scheduling, so the scheduled run uses the old delay and only
      // the next failure waits the doubled one.
      this.retryDelay = Math.min(Profiler.oneHourMillis, this.retryDelay << 1L);
    } 
  }
}
