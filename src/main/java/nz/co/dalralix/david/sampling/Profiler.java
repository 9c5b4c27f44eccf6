/*
 * Runs sampling on its own high-priority thread and hands saving and uploading to a single daemon
 * IO thread. The sampler thread calls Sampler.sample at a jittered interval while SampleTimer
 * times each sample. Once saveInterval has passed, it packs the sampler's tree and timing
 * percentiles into a Sample, adds it to the ArchiveWriter under its monitor and submits a
 * PersistTask. PersistTask, UploadTask and CleanupTask then chain through the executor, using
 * pendingUploads and pendingCleanups to avoid duplicate work for one file; clearing running stops
 * the loop, after which run persists the remainder and shuts the executor down.
 */
package nz.co.dalralix.david.sampling;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import nz.co.dalralix.david.profiler.TreeNodeFactory;
import nz.co.dalralix.david.encoding.Pruner;
import nz.co.dalralix.david.encoding.Sample;
import nz.co.dalralix.david.encoding.SessionInfo;
import nz.co.dalralix.david.encoding.Stats;

public class Profiler implements Runnable {
  /**
   * Read once at class load from the system property ginc.prune.level, defaulting to 0.
   */
  private static final int pruneLevel = Integer.getInteger("ginc.prune.level", 0);
  
  static final Pruner pruner = Pruner.create(pruneLevel);
  
  /**
   * This format has one-second resolution in the system time zone, which is why ArchiveWriter
   * waits out name collisions.
   */
  static final DateTimeFormatter archiveTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmss").withZone(ZoneId.systemDefault());
  
  /**
   * 3,600,000 ms, the cap for UploadTask's retry backoff.
   */
  static final long oneHourMillis = TimeUnit.HOURS.toMillis(1L);
  /**
   * With a single thread, persist, upload and cleanup tasks never run at the same time; the thread
   * is a daemon so it does not keep the JVM alive.
   */
  final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "GIN IO Thread");
    thread.setDaemon(true);
    return thread;
  });
  
  private final Random random = new Random();
  
  private final SampleTimer sampleTimings = new SampleTimer();
  
  private final String version;
  
  private final String hostname;
  
  private final String processName;
  
  private final Sampler sampler;
  
  private final File outputDir;
  
  private final int samplePeriod;
  
  /**
   * Milliseconds, compared against the wall-clock time elapsed since lastSaveTime.
   */
  private final long saveInterval;
  final int batchSize;
  final URL uploadUrl;
  final String uploadKey;
  public volatile boolean running = false;
  
  public volatile Thread samplerThread;
  
  /**
   * Start of the current save period; it becomes SessionInfo.start of the next Sample.
   */
  private long lastSaveTime = -1L;
  
  final ArchiveWriter archiveWriter;
  
  private final boolean daemon;
  
  final ConsoleLog log;
  
  /**
   * Maps each archive path to its latest scheduled upload, so a second upload is not queued while
   * one is pending; pendingCleanups does the same for deletions.
   */
  final Map<Path, ScheduledFuture<?>> pendingUploads = new HashMap<>();
  
  final Map<Path, ScheduledFuture<?>> pendingCleanups = new HashMap<>();
  
  public Profiler(ConsoleLog log, Sampler sampler, File outputDir, int samplePeriod, long saveInterval, int batchSize, URL uploadUrl, String uploadKey, String processName, boolean daemon) {
    this.log = log;
    this.sampler = sampler;
    this.outputDir = outputDir;
    this.samplePeriod = samplePeriod;
    this.saveInterval = saveInterval;
    this.batchSize = batchSize;
    this.uploadUrl = uploadUrl;
    this.uploadKey = uploadKey;
    this.archiveWriter = new ArchiveWriter(this.log, this.outputDir);
    this.daemon = daemon;
    this.version = getVersion();
    this.hostname = resolveHostname();
    this.processName = processName;
  }
  
  /**
   * The version comes from the package's Implementation-Version manifest attribute; without that
   * entry the result is "UNKNOWN".
   */
  public static String getVersion() {
    String version = Profiler.class.getPackage().getImplementationVersion();
    if (version == null)
      version = "UNKNOWN"; 
    return version;
  }
  
  /**
   * The ginc.hostname system property wins; otherwise the local host name is used, falling back to
   * the COMPUTERNAME or HOSTNAME environment variable, which gives null if that variable is unset.
   */
  private static String resolveHostname() {
    String hostname = System.getProperty("ginc.hostname");
    if (hostname != null)
      return hostname; 
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      String os = System.getProperty("os.name").toLowerCase();
      if (os.contains("win")) {
        hostname = System.getenv("COMPUTERNAME");
      } else {
        hostname = System.getenv("HOSTNAME");
      } 
    } 
    return hostname;
  }
  
  /**
   * A profiler runs only once: after run has shut the executor down, start throws; while running,
   * a second call does nothing.
   */
  public final void start() {
    if (this.executor.isShutdown())
      throw new RuntimeException("Cannot restart a stopped profiler."); 
    if (!this.running) {
      this.running = true;
      this.samplerThread = new Thread(this, "GIN Sampler");
      // The highest priority, so the sampler wakes as close to its period as the scheduler allows.
      this.samplerThread.setPriority(Thread.MAX_PRIORITY);
      if (this.daemon)
        this.samplerThread.setDaemon(true); 
      this.samplerThread.start();
    } 
  }
  
  @Override
  public void run() {
    this.log.info(String.format("Sampling every %d ms using %s. Saving profiles every %d minutes. Batching %d profiles per archive to %s", this.samplePeriod, this.sampler.toString(), this.saveInterval / 60000L, this.batchSize, this.outputDir.getAbsolutePath()));
    if (this.uploadUrl != null && this.uploadKey != null) {
      this.log.info(String.format("Uploading to %s", this.uploadUrl));
    } else {
      this.log.info("Not uploading.");
    } 
    this.sampler.open();
    // Seeds sampleBegin so that the first sampleEnd has a start to measure from.
    this.sampleTimings.sampleBegin = System.nanoTime();
    this.lastSaveTime = System.currentTimeMillis();
    int samplesPerSave = 0;
    try {
      int consecutiveExceptions = 0;
      while (this.running) {
        try {
          this.sampleTimings.sampleEnd = System.nanoTime();
          this.sampler.sample(this.sampleTimings);
          samplesPerSave++;
          consecutiveExceptions = 0;
        } catch (Exception ex) {
          this.log.write("ERROR", "Unexpected exception: " + ex.getMessage());
          if (consecutiveExceptions++ >= 10) {
            this.log.write("ERROR", "Too many consecutive errors, exiting");
            ex.printStackTrace();
            break;
          } 
        } 
        // This check also runs after a failed sample, so a save still happens once the interval
        // has elapsed.
        if (System.currentTimeMillis() - this.lastSaveTime > this.saveInterval) {
          persistProfile(samplesPerSave);
          samplesPerSave = 0;
        } 
        // An interrupt only cuts the sleep short; the loop keeps going until running is false.
        try {
          this.sampleTimings.sampleBegin = System.nanoTime();
          // Sleeps half the period plus a random part below one full period, so with a 100 ms
          // period it sleeps 50 to 149 ms; nextInt needs samplePeriod above zero.
          Thread.sleep((this.samplePeriod / 2) + this.random.nextInt(this.samplePeriod));
        } catch (InterruptedException interruptedException) {}
      } 
    } finally {
      // This runs whether the loop ended through running or through too many errors. The last
      // partial period is persisted before shutdown so its PersistTask is still accepted, then
      // queued tasks get up to a minute to finish.
      this.running = false;
      this.sampler.close();
      persistProfile(samplesPerSave);
      this.executor.shutdown();
      try {
        this.executor.awaitTermination(1L, TimeUnit.MINUTES);
      } catch (InterruptedException interruptedException) {}
      this.log.info("Profiler stopped");
    } 
  }
  
  /**
   * Sorting the array in place is what getPercentile, and later buildSnapshot, depend on; the mean
   * is divided by nanoseconds per millisecond to print milliseconds.
   */
  private static String formatStats(LatencyStats stats) {
    // pad the unused slots so that sorting keeps the recorded values at the front
    Arrays.fill(stats.samples, stats.count, stats.samples.length, Long.MAX_VALUE);
    Arrays.sort(stats.samples);
    return String.format("%.2f - %d : %d : %d : %d : %d : %d : %d", stats.getMean() / TimeUnit.MILLISECONDS.toNanos(1L), stats.getPercentile(0), stats.getPercentile(10), stats.getPercentile(25), stats.getPercentile(50), stats.getPercentile(75), stats.getPercentile(90), stats.getPercentile(100));
  }
  
  private void persistProfile(int samplesPerSave) {
    if (samplesPerSave > 0) {
      // The log arguments are evaluated before info checks enabled, so formatStats sorts all four
      // stats even when logging is off, and the buildSnapshot calls below rely on that order.
      this.log.info("Saving profile to archive", "Wait time:" + formatStats(this.sampleTimings.sampleStats), "Sample time:" + formatStats(this.sampleTimings.parseStats), "Parse time:" + formatStats(this.sampleTimings.dumpStats), "Dump time:" + formatStats(this.sampleTimings.waitStats));
      long tmpLastSaveTime = this.lastSaveTime;
      long now = System.currentTimeMillis();
      this.lastSaveTime = now;
      TreeNodeFactory nodeFactory = this.sampler.getStats();
      SessionInfo info = new SessionInfo();
      info.hostname = this.hostname;
      info.processName = this.processName;
      info.start = new Date(tmpLastSaveTime);
      info.end = new Date(now);
      info.sampleCount = samplesPerSave;
      info.samplingInterval = this.samplePeriod;
      info.size = nodeFactory.nodeCount;
      info.costs = nodeFactory.totals.copy();
      info.waitTime = buildSnapshot(this.sampleTimings.sampleStats);
      info.sampleTime = buildSnapshot(this.sampleTimings.parseStats);
      info.parseTime = buildSnapshot(this.sampleTimings.dumpStats);
      info.dumpTime = buildSnapshot(this.sampleTimings.waitStats);
      info.version = this.version;
      // The stats are cleared only after the snapshots are taken, so the next period starts empty.
      this.sampleTimings.reset();
      Sample sample = new Sample(now, info, nodeFactory);
      int count;
      // The monitor is shared with PersistTask, which reads the batch count and writes the archive
      // under it.
      synchronized (this.archiveWriter) {
        count = this.archiveWriter.addProfile(sample);
      } 
      this.executor.submit(new PersistTask(this, count));
    } 
  }
  
  private static Stats buildSnapshot(LatencyStats stats) {
    Stats snapshot = new Stats();
    snapshot.min = stats.getPercentile(0);
    snapshot.p10 = stats.getPercentile(10);
    snapshot.lowerQuartile = stats.getPercentile(25);
    snapshot.median = stats.getPercentile(50);
    snapshot.upperQuartile = stats.getPercentile(75);
    snapshot.p90 = stats.getPercentile(90);
    snapshot.max = stats.getPercentile(100);
    snapshot.mean = stats.getMean();
    return snapshot;
  }
}
