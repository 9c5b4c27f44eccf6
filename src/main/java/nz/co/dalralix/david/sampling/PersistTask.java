/*
 * Saves the current archive on the executor thread and then queues its upload. Each task carries
 * the batch count returned when its sample was added; if more samples have been added since, the
 * count no longer matches and the task returns, leaving the save to the newer task. After writing,
 * a full archive is swapped for a new one, and on an IOException the task reschedules itself one
 * minute later.
 */
package nz.co.dalralix.david.sampling;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class PersistTask implements Runnable {
  private final int generation;
  
  private Profiler profiler;
  
  public PersistTask(Profiler profiler, int generation) {
    this.profiler = profiler;
    this.generation = generation;
  }
  
  @Override
  public final void run() {
    try {
      Path output;
      synchronized (this.profiler.archiveWriter) {
        int currentGeneration = this.profiler.archiveWriter.currentArchive.batchCount();
        // Example: samples added with counts 3 and 4 queue two tasks; when the first runs the
        // count is already 4, so only the second writes the file.
        if (currentGeneration != this.generation)
          return; 
        output = this.profiler.archiveWriter.writeArchive();
        // The check comes after the write, so the batch that fills the archive is saved into it
        // before a fresh archive is started.
        if (this.profiler.archiveWriter.currentArchive.batchCount() >= this.profiler.batchSize) {
          this.profiler.log.info("Starting new archive");
          this.profiler.archiveWriter.newArchive();
        } 
      } 
      if (this.profiler.uploadKey != null && this.profiler.uploadUrl != null) {
        ScheduledFuture<?> uploadTask = this.profiler.pendingUploads.get(output);
        // If an unfinished upload for the same path already exists, it is left to carry the newly
        // written content.
        if (uploadTask == null || uploadTask.isDone()) {
          Runnable task = new UploadTask(this.profiler, output);
          // After shutdown, submit would be rejected, so the upload runs inline on the current
          // thread.
          if (this.profiler.executor.isShutdown()) {
            task.run();
            return;
          } 
          this.profiler.executor.submit(task);
        } 
      } 
    } catch (IOException e) {
      this.profiler.log.write("ERROR", "Error during persist: " + e.getMessage());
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
