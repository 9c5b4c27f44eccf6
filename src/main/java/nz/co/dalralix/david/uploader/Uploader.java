/*
 * Command-line tool that watches a directory for files ending in .arc, uploads each to a prepare
 * URL with an authorisation key, and then deletes it. main parses the options, registers a
 * ShutdownHook and starts one worker thread running run. The worker and stop share the volatile
 * running flag and the lock object. stop clears the flag and notifies the lock, so a worker
 * waiting between scans or retries wakes at once and exits.
 */
package nz.co.dalralix.david.uploader;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import nz.co.dalralix.david.sampling.ConsoleLog;
import nz.co.dalralix.david.sampling.upload.ProfileUploader;

public class Uploader implements Runnable {

  public static void main(String[] args) {
    try {
      String location = "https://uploads.example/api/collector/prepare";
      String authKey = null;
      Path directory = Paths.get("");
      boolean logOn = true;

      // Options are read as flag/value pairs, but -q takes no value, so it steps i back one. For
      // example, '-q -a k' reads -q with '-a', backs up to 1, then reads -a k.
      int i = 0;
      while (i < args.length - 1) {
        String arg = args[i++];
        String value = args[i++];
        if (arg.equals("-d")) {
          directory = Paths.get(value);
          if (!Files.isDirectory(directory)) {
            throw new IOException("Location '" + value + "' is not a directory");
          }
        } else if (arg.equals("-u")) {
          location = value;
        } else if (arg.equals("-a")) {
          authKey = value;
        } else if (arg.equals("-q")) {
          logOn = false;
          i--;
        } else {
          throw new IllegalArgumentException("Unrecognised argument '" + arg + "'");
        }
      }
      // A single argument left after the pairs can only be a trailing -q; a lone -d, -u or -a is
      // missing its value.
      if (i == args.length - 1) {
        String arg = args[i];
        // If we have a hanging value then I assume it must be -q and correct that.
        if (arg.equals("-q")) {
          logOn = false;
          i++;
        } else if (arg.equals("-d") || arg.equals("-u") || arg.equals("-a")) {
          throw new IllegalArgumentException("Incorrect number of arguments");
        } else {
          throw new IllegalArgumentException("Unrecognised argument '" + arg + "'");
        }
      }
      if (i != args.length) {
        throw new IllegalArgumentException("Incorrect number of arguments");
      }

      if (authKey == null) {
        throw new IllegalStateException("Missing upload authorisation key");
      }

      final Uploader uploader =
          new Uploader(new ConsoleLog(logOn), new URL(location), authKey, directory);
      // The hook is registered before the worker starts, so JVM exit calls stop, which ends the
      // worker and joins it.
      Runtime.getRuntime().addShutdownHook(new ShutdownHook("Shutdown hook", uploader));
      if (!uploader.running) {
        uploader.running = true;
        uploader.worker = new Thread(uploader);
        uploader.worker.start();
      }
    } catch (Exception ex) {
      // If there's an illegal argument exception then print out the help.
      System.err.println(ex.getMessage());
      // Every exception from parsing, the directory check, the missing key or URL construction
      // lands here, so nothing is started and only the message and usage are printed.
      System.err.println(
          "uploader -a <authorisation-key>  [-u <prepare-url>] [-d <archive-directory>] [-q]");
    }
  }

  /**
   * The worker waits on this monitor between scans and between retries; stop notifies it to cut
   * those waits short.
   */
  private final Object lock = new Object();
  private volatile boolean running = false;
  private volatile Thread worker;
  private final ConsoleLog log;
  private final Path directory;
  private final URL prepareUrl;
  private final String authKey;

  private Uploader(ConsoleLog log, URL prepareUrl, String authKey, Path directory) {
    this.log = log;
    this.prepareUrl = prepareUrl;
    this.authKey = authKey;
    this.directory = directory;
  }

  /**
   * Does nothing unless running. The flag is cleared before the notify, so the woken worker sees
   * false and leaves its loops, and join then waits until run's finally has completed.
   */
  public final void stop() throws InterruptedException {
    if (running) {
      running = false;
      synchronized (lock) {
        lock.notify();
      }
      try {
        if (worker != null) {
          worker.join();
        }
      } finally {
        worker = null;
      }
    }
  }

  @Override
  public void run() {
    try {
      log.info("Watching " + directory.toAbsolutePath());
      while (running) {
        // Rescans about once a minute. The directory stream is closed after each scan, and an
        // IOException from listing ends the worker.
        try (Stream<Path> files = Files.list(directory)) {
          files
              .filter(path -> path.getFileName().toString().endsWith(".arc"))
              .forEach(this::processFile);
        }
        synchronized (lock) {
          try {
            lock.wait(TimeUnit.MINUTES.toMillis(1));
          } catch (InterruptedException ie) {
            // Assume this means we want to look at the files again.
          }
        }
      }
    } catch (IOException e) {
      log.write("ERROR", "Unexpected error starting uploader: " + e.getMessage());
    } finally {
      log.info("Uploader stopped.");
      // Cleared here as well, so after a listing error stop finds running false and returns at
      // once.
      running = false;
    }
  }

  private void processFile(Path path) {
    Path profileFile = directory.resolve(path.getFileName());

    // Only regular files are handled; directories and symbolic links are skipped because links are
    // not followed.
    if (!Files.isRegularFile(profileFile, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }

    long interval = 1875;
    boolean done = false;
    while (running && !done) {
      try {
        ProfileUploader.upload(log, prepareUrl, authKey, profileFile);
        done = true;
      } catch (IOException e) {
        log.write("ERROR", "Error uploading " + profileFile + ": " + e.getMessage());
        // The wait doubles from 1875 ms up to a 60000 ms cap. After failures at 1875, 3750, 7500,
        // 15000 and 30000 ms the wait reaches 60000, so the sixth failure gives up and the file is
        // kept.
        if (interval >= TimeUnit.SECONDS.toMillis(60)) {
          log.write("ERROR", "Unable to upload " + profileFile);
          return;
        }

        log.info("Will retry upload in " + Math.round(interval / 1000.0) + " seconds");
        synchronized (lock) {
          try {
            // A notify from stop ends this wait early, and the loop then ends because running is
            // false.
            lock.wait(interval);
          } catch (InterruptedException ie) {
            // Woken early, so retry now.
          }
        }
        interval = Math.min(interval << 1, TimeUnit.SECONDS.toMillis(60));
        log.info("Retrying " + profileFile);
      }
    }

    // Unless we've been stopped, delete the file we've uploaded.
    done = false;
    interval = 1875;
    // Reached with running still true only after a successful upload. Deletion uses the same
    // backoff and gives up the same way.
    while (running && !done) {
      try {
        ProfileUploader.deleteArchive(log, profileFile);
        done = true;
      } catch (IOException e) {
        log.write("ERROR", "Error deleting " + profileFile + " after upload: " + e.getMessage());
        if (interval >= TimeUnit.SECONDS.toMillis(60)) {
          log.write("ERROR", "Unable to delete " + profileFile);
          return;
        }

        log.info("Will retry delete in " + Math.round(interval / 1000.0) + " seconds");
        synchronized (lock) {
          try {
            lock.wait(interval);
          } catch (InterruptedException ie) {
            // Woken early, so retry now.
          }
        }
        interval = Math.min(interval << 1, TimeUnit.SECONDS.toMillis(60));
        log.info("Retrying " + profileFile);
      }
    }
  }
}
