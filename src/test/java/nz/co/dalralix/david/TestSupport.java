package nz.co.dalralix.david;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts programs in child JVMs as users start them, and reads the archives they write.
 */
public final class TestSupport {
    public static final Path JAR = Path.of("target/gin-agent.jar").toAbsolutePath();

    /** Starts a JVM with the given arguments; its stdout and stderr go to one stream. */
    public static Process java(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Starts BusyApp for the given time with the agent and its options. */
    public static Process profiled(String options, long millis, String... jvmArgs) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(jvmArgs));
        args.addAll(List.of("-javaagent:" + JAR + "=" + options, "-cp", "target/test-classes",
                BusyApp.class.getName(), String.valueOf(millis)));
        return java(args.toArray(String[]::new));
    }

    /** Waits (bounded) for the process to end and returns what it printed. */
    public static String finish(Process p) throws Exception {
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("process did not end");
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static List<Path> files(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(suffix)).sorted().toList();
        }
    }

    /** The entries of an archive: its 3 header bytes are skipped, the rest is a zip. */
    public static Map<String, byte[]> entries(Path archive) throws IOException {
        Map<String, byte[]> ret = new TreeMap<>();
        try (InputStream in = Files.newInputStream(archive)) {
            in.skipNBytes(3);
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                ret.put(e.getName(), zip.readAllBytes());
        }
        return ret;
    }

    public static Properties properties(byte[] data) throws IOException {
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(data));
        return p;
    }
}
