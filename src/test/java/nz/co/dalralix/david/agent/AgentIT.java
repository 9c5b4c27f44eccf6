/*
 * Launches the built agent jar on BusyApp in child JVMs through TestSupport and checks the results
 * from outside: printed output, archive files in a temporary folder, and replies over the TCP
 * command interface. Each test passes its options as one comma-separated agent argument, and
 * output=dir sends archives to the JUnit temp folder. The command interface test talks to the
 * agent through two helpers: connect retries until the agent listens, and reply reads up to the
 * prompt. Commands go one at a time, and each reply is read before the next command is sent.
 */
package nz.co.dalralix.david.agent;

import static nz.co.dalralix.david.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent on the built jar, in a child JVM running a small program.
 */
class AgentIT {
    @TempDir
    Path dir;

    @Test
    void profilesAProgramIntoBatchedArchives() throws Exception {
        // No extra JVM exports are given, so the agent falls back to its thread dump sampler,
        // which the output check below confirms; the archive assertions depend on this 3 second
        // run.
        String out = finish(profiled("sample=10,collect=0,batch=2,output=" + dir, 3000));
        assertTrue(out.contains("BusyApp done"), out);
        assertTrue(out.contains("Unable to create modern sampler") && out.contains("using Thread dump sampler"), out);
        List<Path> archives = files(dir, ".arc");
        assertFalse(archives.isEmpty(), out);
        for (Path archive : archives) {
            Map<String, byte[]> entries = entries(archive);
            assertTrue(entries.keySet().containsAll(List.of("metadata/metadata.properties", "metadata/index", "metadata/skeleton")), entries.keySet().toString());
            List<String> batches = entries.keySet().stream().filter(n -> n.endsWith("/counts.dat")).toList();
            // With batch=2 each archive holds one or two batches, and each batch has its own
            // counts.dat and metadata.properties.
            assertTrue(batches.size() >= 1 && batches.size() <= 2, entries.keySet().toString());
            for (String batch : batches) {
                // A batch's metadata sits beside its counts file, so its name comes from swapping
                // the file name.
                Properties p = properties(entries.get(batch.replace("counts.dat", "metadata.properties")));
                assertTrue(Integer.parseInt(p.getProperty("SampleCount")) > 0, p.toString());
                assertTrue(Long.parseLong(p.getProperty("Cost.TOTAL")) > 0, p.toString());
                // This must echo sample=10 from the options.
                assertEquals("10", p.getProperty("SamplingInterval"));
                assertNotNull(p.getProperty("Version"));
                assertNotEquals("UNKNOWN", p.getProperty("Version"));
            }
        }
    }

    @Test
    void directSamplerGroupsThreadsByContainer() throws Exception {
        // The added export opens jdk.internal.vm to the agent, so it uses the grouping direct
        // sampler instead of the fallback; group folds threads under a ThreadGroup frame, which
        // the index then names.
        String out = finish(profiled("sample=10,collect=0,group,output=" + dir, 1000,
                "--add-exports", "java.base/jdk.internal.vm=ALL-UNNAMED"));
        assertTrue(out.contains("using Grouping direct thread sampler"), out);
        byte[] index = entries(files(dir, ".arc").get(0)).get("metadata/index");
        assertTrue(new String(index, StandardCharsets.UTF_8).contains("ThreadGroup"));
    }

    @Test
    void mistakenOptionPrintsUsageAndTheProgramRunsOn() throws Exception {
        // Each pair is a bad option and the message it must print, covering both the interval
        // parser and the port parser.
        for (String[] mistake : new String[][]{{"sample=abc", "Unable to parse sampling interval 'abc'"},
                {"port=x", "Unable to parse command port 'x'"}}) {
            String out = finish(profiled(mistake[0], 200));
            assertTrue(out.contains(mistake[1]), out);
            // The usage text is printed with the error, and BusyApp still finishes, so a bad
            // option does not stop the profiled program.
            assertTrue(out.contains("Usage:") && out.contains("    port  "), out);
            assertTrue(out.contains("BusyApp done"), out);
        }
    }

    @Test
    void commandInterfaceDrivesTheProfiler() throws Exception {
        int port = freePort();
        // The program runs for a minute so the JVM stays up through the whole session; the finally
        // block ends it rather than waiting for it.
        Process p = profiled("port=" + port + ",bind=127.0.0.1,output=" + dir, 60_000);
        try (Socket socket = connect(port)) {
            // A null command only reads the banner the agent sends on connect.
            assertTrue(reply(socket, null).startsWith("Welcome to the Gin Agent Command Interface"));
            String status = reply(socket, "status");
            assertTrue(status.startsWith("Profiler stopped") && status.contains("sample=100 milliseconds"), status);
            assertEquals("Profiler started", reply(socket, "start"));
            // A bad value is refused with a message while the profiler keeps running.
            assertTrue(reply(socket, "sample=abc").endsWith("could not parse value: abc"));
            assertEquals("Success!  collect=0 minutes", reply(socket, "collect=0"));
            status = reply(socket, "status");
            // Changing collect while running takes effect only after a restart, which status
            // reports.
            assertTrue(status.startsWith("Profiler running") && status.contains("You must restart the profiler"), status);
            assertEquals("Profiler restarted", reply(socket, "restart"));
            assertEquals("Profiler stopped", reply(socket, "stop"));
            assertEquals("Goodbye!", reply(socket, "exit"));
        } finally {
            p.destroy();
            // Waiting here means the archive folder is checked only after the process has ended.
            p.waitFor();
        }
        assertFalse(files(dir, ".arc").isEmpty());
    }

    @Test
    void foregroundProfilesWithoutACommand() throws Exception {
        // With foreground the agent profiles without a start command while still opening its
        // listener on the port.
        String out = finish(profiled("foreground,port=" + freePort() + ",bind=127.0.0.1,collect=0,output=" + dir, 1500));
        assertTrue(out.contains("Listening for profiler command interface connections"), out);
        assertFalse(files(dir, ".arc").isEmpty(), out);
    }

    private static Socket connect(int port) throws Exception {
        // Up to 101 attempts 100 ms apart, about 10 seconds, give the child JVM time to start the
        // agent's listener; only ConnectException is retried, and the last one is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                // The timeout makes a missing reply fail the test after a minute instead of
                // hanging.
                socket.setSoTimeout(60_000);
                return socket;
            } catch (ConnectException ex) {
                if (i == 100)
                    throw ex;
                Thread.sleep(100);
            }
        }
    }

    /** Sends a command (none if null) and reads the reply up to the next prompt or the end. */
    private static String reply(Socket socket, String command) throws Exception {
        if (command != null)
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        // One byte at a time, so nothing past the prompt is consumed; end of stream also ends the
        // loop, which covers a reply with no prompt after it.
        for (int b; (b = in.read()) >= 0; ) {
            reply.write(b);
            if (reply.toString(StandardCharsets.UTF_8).endsWith("\r\n > "))
                break;
        }
        // The prompt is dropped and the text trimmed, so "Profiler started\r\n > " becomes
        // "Profiler started".
        return reply.toString(StandardCharsets.UTF_8).replace("\r\n > ", "").trim();
    }
}
