/*
 * Runs the Collector program and either the agent or the Uploader as separate JVMs, then checks
 * which archive files reach the received folder and which stay behind. Each test gets its own
 * collector on a free port, started before the test and destroyed after it, with KEY as the
 * accepted Authorization value.
 */
package nz.co.dalralix.david.sampling;

import static nz.co.dalralix.david.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's and the Uploader's uploads against the collector stand-in, in child JVMs.
 */
class UploadIT {
    private static final String KEY = "secret";
    @TempDir
    Path output;
    @TempDir
    Path received;
    private Process collector;
    private String url;

    @BeforeEach
    void startCollector() throws Exception {
        int port = freePort();
        collector = java("stubs/collector/Collector.java", String.valueOf(port), received.toString(), KEY);
        // Blocking on the first line ensures the server is listening before any test uses the URL.
        String line = new BufferedReader(new InputStreamReader(collector.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("Collector listening"), line);
        url = "http://127.0.0.1:" + port + "/api/collector/prepare";
    }

    @AfterEach
    void stopCollector() throws Exception {
        collector.destroy();
        collector.waitFor();
    }

    @Test
    void agentUploadsAndDeletesItsArchives() throws Exception {
        // With the right key, every archive written must arrive and then be gone from the output
        // folder.
        String out = finish(profiled("collect=0,upload=" + KEY + ",url=" + url + ",output=" + output, 1500));
        List<Path> uploaded = files(received, ".arc");
        assertFalse(uploaded.isEmpty(), out);
        for (Path archive : uploaded)
            assertArrayEquals(new byte[]{(byte) 0xDA, (byte) 0xF1, (byte) 0xD1}, Arrays.copyOf(Files.readAllBytes(archive), 3));
        assertEquals(List.of(), files(output, ".arc"), out);
    }

    @Test
    void agentKeepsTheArchiveWhenTheKeyIsRefused() throws Exception {
        // The collector answers a wrong key with 403, so the prepare reply has no URL and the
        // agent keeps its single archive.
        String out = finish(profiled("collect=1,upload=wrong,url=" + url + ",output=" + output, 500));
        assertTrue(out.contains("Error during upload: No upload URL found in prepare response"), out);
        assertEquals(1, files(output, ".arc").size(), out);
        assertEquals(List.of(), files(received, ".arc"));
    }

    @Test
    void uploaderMovesTheArchivesOfAFolder() throws Exception {
        // a relative folder, as users give it
        Path folder = Files.createTempDirectory(Path.of("target"), "uploads");
        for (String name : List.of("a.arc", "b.arc", "notes.txt"))
            Files.write(folder.resolve(name), new byte[]{(byte) 0xDA, (byte) 0xF1, (byte) 0xD1, 1});
        Process uploader = java("-jar", JAR.toString(), "-a", KEY, "-u", url, "-d", folder.toString());
        // Polls for up to 30 seconds, 300 times 100 ms, until both archives are received and none
        // remain in the folder.
        for (int i = 0; i < 300 && !(files(received, ".arc").size() == 2 && files(folder, ".arc").isEmpty()); i++)
            Thread.sleep(100);
        // The Uploader keeps running until told to stop, and it must print its stop message when
        // ended this way.
        uploader.toHandle().destroy();
        String out = finish(uploader);
        assertEquals(2, files(received, ".arc").size(), out);
        // Only the file that is not an archive is left behind.
        assertEquals(List.of(folder.resolve("notes.txt")), files(folder, ""), out);
        assertTrue(out.contains("Uploader stopped."), out);
    }
}
