package nz.co.dalralix.david.agent;

import static nz.co.dalralix.david.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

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
        String out = finish(profiled("sample=10,collect=0,batch=2,output=" + dir, 3000));
        assertTrue(out.contains("BusyApp done"), out);
        List<Path> archives = files(dir, ".arc");
        assertFalse(archives.isEmpty(), out);
        for (Path archive : archives) {
            Map<String, byte[]> entries = entries(archive);
            assertTrue(entries.keySet().containsAll(List.of("metadata/metadata.properties", "metadata/index", "metadata/skeleton")), entries.keySet().toString());
            List<String> batches = entries.keySet().stream().filter(n -> n.endsWith("/counts.dat")).toList();
            assertTrue(batches.size() >= 1 && batches.size() <= 2, entries.keySet().toString());
            for (String batch : batches) {
                Properties p = properties(entries.get(batch.replace("counts.dat", "metadata.properties")));
                assertTrue(Integer.parseInt(p.getProperty("SampleCount")) > 0, p.toString());
                assertTrue(Long.parseLong(p.getProperty("Cost.TOTAL")) > 0, p.toString());
                assertEquals("10", p.getProperty("SamplingInterval"));
                assertNotNull(p.getProperty("Version"));
                assertNotEquals("UNKNOWN", p.getProperty("Version"));
            }
        }
    }

    @Test
    void mistakenOptionPrintsUsageAndTheProgramRunsOn() throws Exception {
        String out = finish(profiled("sample=abc", 200));
        assertTrue(out.contains("Unable to parse sampling interval 'abc'"), out);
        assertTrue(out.contains("Usage:"), out);
        assertTrue(out.contains("BusyApp done"), out);
    }
}
