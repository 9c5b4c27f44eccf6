/*
 * Turns the agent option string into profiling settings, builds an Agent that holds them and, when
 * a command port is given, starts a CommandServer bound to that Agent before it registers a
 * shutdown hook. Profiling begins at once unless a port is set without the foreground flag. The
 * setters change settings that only a later startProfiler call uses; each one sets dirty, and
 * starting a profiler clears it again. stopProfiler ends sampling by clearing the profiler's
 * running flag and waiting for its sampler thread.
 */
package nz.co.dalralix.david.agent;

import nz.co.dalralix.david.sampling.ConsoleLog;
import nz.co.dalralix.david.sampling.Profiler;
import nz.co.dalralix.david.sampling.Sampler;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class Agent {
    private final ConsoleLog log;
    private final String label;
    File outputDir;
    int sampleInterval;
    /**
     * Held in milliseconds, while the collect option, getCollectInterval and setCollectInterval
     * all work in minutes.
     */
    private long collectInterval;
    int batchSize;
    /**
     * True when a setter has changed a setting since the last profiler was created, so the running
     * profiler may still use older values.
     */
    boolean dirty = false;
    private final boolean groupThreads;
    private final String bindAddress;
    /**
     * A negative value means no command interface; the default is -1, and only a port option makes
     * it zero or more.
     */
    private final int commandPort;
    private final boolean foreground;
    private final URL uploadUrl;
    private final String uploadKey;
    /**
     * The current profiler, null before the first start and after stopProfiler.
     */
    private Profiler profiler;

    /**
     * Runs before main when the JVM starts with -javaagent; it shares its setup with agentmain,
     * which runs when the agent is attached later.
     */
    public static void premain(String options) {
        startAgent(null, options);
    }

    public static void agentmain(String options) {
        startAgent(null, options);
    }

    /**
     * Any exception from parsing the options, binding the server or starting the profiler is
     * logged and followed by the usage text, and the JVM carries on without profiling.
     */
    private static void startAgent(String label, String options) {
        var log = new ConsoleLog(true);
        try {
            var agent = createAgent(log, null, options);
            CommandServer server = null;
            if (agent.commandPort >= 0) {
                server = new CommandServer(log, agent, agent.bindAddress, agent.commandPort);
                server.start();
            }
            // The hook is registered even with no server, in which case it only stops the
            // profiler.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook("Shutdown hook", log, server, agent));
            // With a port but no foreground flag, nothing here starts sampling, and the profiler
            // stays idle until startProfiler is called.
            if (agent.foreground || agent.commandPort < 0)
                agent.startProfiler();
        } catch (Exception ex) {
            log.info(ex.getMessage());
            printUsage();
        }
    }

    private static void printUsage() {
        System.err.println("Gin Agent v" + Profiler.getVersion());
        System.err.println("Usage:");
        System.err.println("    -javaagent:<jarpath>[=option1=value2[,option2=value2]]");
        System.err.println();
        System.err.println("Profiling Agent Options:");
        System.err.println("    sample  the sampling interval in milliseconds, defaults to 100 ms");
        System.err.println("    output  the directory to write the archives to, defaults to the location specified by java.io.tmpdir");
        System.err.println("    url  the upload url, defaults to https://collector.example/api/collector/prepare");
        System.err.println("    upload  upload authentication key, if not supplied the profiles will not be uploaded");
        System.err.println("    port  the port for the command interface, if not supplied no command interface is started");
        System.err.println("    bind  the address the command interface listens on, defaults to all addresses");
        System.err.println("    foreground  start profiling at once even when the command interface is started");
        System.err.println("    group  group threads by thread container when using the direct thread sampler");
        System.err.println("    quiet  quiet mode, suppresses all log messages from the profiler");
    }

    /**
     * Options are comma separated, each a key with an optional value after the first '='; a key
     * with no '=' gets an empty value, later repeats of a key win, and an unknown key throws. For
     * example "sample=50,port=9000,foreground" gives a 50 ms interval, port 9000 and foreground
     * on.
     */
    private static Agent createAgent(ConsoleLog log, String label, String options) throws IOException {
        var sampleInterval = 100;
        var outputDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        var quiet = false;
        var groupThreads = false;
        String bindAddress = null;
        var commandPort = -1;
        var foreground = false;
        var uploadUrl = "https://collector.example/api/collector/prepare";
        String uploadKey = null;
        var batchSize = 12;
        // The default of five minutes is 300000 ms.
        long collectInterval = TimeUnit.MINUTES.toMillis(5);
        if (options != null && options.length() > 0) {
            for (var option : options.split(",")) {
                var value = "";
                var operatorIdx = option.indexOf('=');
                var key = operatorIdx < 0 ? option : option.substring(0, operatorIdx);
                if (operatorIdx >= 0)
                    value = option.substring(operatorIdx + 1);
                if (key.equals("sample")) {
                    try {
                        sampleInterval = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Unable to parse sampling interval '" + value + "'");
                    }
                } else if (key.equals("batch")) {
                    try {
                        batchSize = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Unable to parse batch size '" + value + "'");
                    }
                } else if (key.equals("collect")) {
                    try {
                        // The option is in minutes, so collect=2 gives 120000 ms.
                        collectInterval = Long.parseLong(value) * 60_000L;
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Unable to parse collection interval '" + value + "'");
                    }
                } else if (key.equals("output")) {
                    // Missing directories, parents included, are created; unlike the default, the
                    // given path is not made canonical.
                    outputDir = new File(value);
                    if (!outputDir.exists() && !outputDir.mkdirs())
                        throw new IOException("Unable to create output directory '" + value + "'");
                    if (!outputDir.isDirectory())
                        throw new IOException("Location '" + value + "' is not a directory");
                } else if (key.equals("port")) {
                    try {
                        commandPort = Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Unable to parse command port '" + value + "'");
                    }
                } else if (key.equals("bind")) {
                    bindAddress = value;
                } else if (key.equals("foreground")) {
                    foreground = true;
                } else if (key.equals("url")) {
                    uploadUrl = value;
                } else if (key.equals("upload")) {
                    uploadKey = value;
                } else if (key.equals("quiet")) {
                    quiet = true;
                } else if (key.equals("group")) {
                    groupThreads = true;
                } else {
                    throw new IllegalArgumentException("Unrecognised argument '" + key + "'");
                }
            }
        }

        // Quiet mode only takes effect once every option has parsed, so parse errors are still
        // printed.
        log.enabled = !quiet;
        // A url value that is not a valid URL makes this throw MalformedURLException, which
        // startAgent reports.
        return new Agent(
                log,
                label,
                outputDir,
                sampleInterval,
                collectInterval,
                batchSize,
                groupThreads,
                bindAddress,
                commandPort,
                foreground,
                new URL(uploadUrl),
                uploadKey);
    }

    private static String processName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    private Agent(
            ConsoleLog log,
            String label,
            File outputDir,
            int sampleInterval,
            long collectInterval,
            int batchSize,
            boolean groupThreads,
            String bindAddress,
            int commandPort,
            boolean foreground,
            URL uploadUrl,
            String uploadKey)
    {
        this.log = log;
        this.label = label;
        this.outputDir = outputDir;
        this.sampleInterval = sampleInterval;
        this.collectInterval = collectInterval;
        this.batchSize = batchSize;
        this.groupThreads = groupThreads;
        this.bindAddress = bindAddress;
        this.commandPort = commandPort;
        this.foreground = foreground;
        this.uploadUrl = uploadUrl;
        this.uploadKey = uploadKey;
    }

    /**
     * Does nothing while a profiler is running; otherwise it builds a fresh profiler from the
     * current settings.
     */
    public final void startProfiler() throws IOException {
        if (profiler == null || !profiler.running) {
            // The last argument is true when label is null, as it is for every agent that
            // startAgent creates.
            profiler = new Profiler(log, createSampler(), outputDir, sampleInterval, collectInterval, batchSize, uploadUrl, uploadKey, processName(), label == null);
            profiler.start();
            dirty = false;
        }
    }

    /**
     * Prefers ContainerThreadSampler and only falls back to ThreadDumpSampler when its constructor
     * throws a RuntimeException or an Error, which is logged first.
     */
    private Sampler createSampler() throws IOException {
        try {
            return new ContainerThreadSampler(groupThreads);
        } catch (RuntimeException | Error ex) {
            log.write("ERROR", "Unable to create modern sampler: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        return new ThreadDumpSampler(label);
    }

    /**
     * Clearing running tells the sampler thread to stop, and join waits for it to finish. If the
     * join is interrupted, samplerThread is still cleared but the exception propagates before
     * profiler is set to null.
     */
    public final void stopProfiler() throws InterruptedException {
        if (profiler != null) {
            if (profiler.running) {
                profiler.running = false;
                try {
                    if (profiler.samplerThread != null) {
                        profiler.samplerThread.join();
                    }
                } finally {
                    profiler.samplerThread = null;
                }
            }
            profiler = null;
        }
    }

    public final boolean isRunning() {
        return profiler != null && profiler.running;
    }

    public final void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
        dirty = true;
    }

    public final void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
        dirty = true;
    }

    public final long getCollectInterval() {
        // Integer division drops part minutes, so 90000 ms reads back as 1.
        return collectInterval / 60_000L;
    }

    public final void setCollectInterval(long collectInterval) {
        this.collectInterval = collectInterval * 60_000L;
        dirty = true;
    }

    public final void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        dirty = true;
    }
}
