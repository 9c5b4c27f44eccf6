/*
 * Drives SampleCollector with string frames, turns each drained tree into a Profile batch, and
 * checks three things: how costs are indexed, how small leaves are pruned, and how WireFormat
 * writes variable-length ints. addBatch must follow the record calls of its batch, because
 * drainTree takes what was recorded since the last drain.
 */
package nz.co.dalralix.david.encoding;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import nz.co.dalralix.david.profiler.ThreadCategory;
import nz.co.dalralix.david.profiler.TreeNodeFactory;
import nz.co.dalralix.david.sampling.FrameResolver;
import nz.co.dalralix.david.sampling.SampleCollector;
import org.junit.jupiter.api.Test;

class EncodingTest {
    /** Frames are "Class.method" strings. */
    private final SampleCollector collector = new SampleCollector(new FrameResolver() {
        @Override
        public String className(Object frame) {
            return ((String) frame).split("\\.")[0];
        }

        @Override
        public String methodName(Object frame) {
            return ((String) frame).split("\\.")[1];
        }
    });

    /** Records a RUNNABLE sample count times; the stack is given from the top frame down. */
    private void record(int count, String... stack) {
        for (int i = 0; i < count; i++)
            collector.record(null, Thread.State.RUNNABLE, false, stack, stack.length);
    }

    private void addBatch(Profile profile) {
        TreeNodeFactory tree = collector.drainTree();
        SessionInfo info = new SessionInfo();
        // Session costs are a copy of the batch totals, which toProperties later reports as Cost
        // entries.
        info.costs = tree.totals.copy();
        profile.addSample(new Sample(System.currentTimeMillis(), info, tree));
    }

    private static String indexes(SampleBatch batch) {
        StringBuilder s = new StringBuilder();
        for (Object o : batch.samples) {
            IndexedCosts c = (IndexedCosts) o;
            s.append(c.index).append('=').append(c.costs.getCount(ThreadCategory.TOTAL)).append(' ');
        }
        return s.toString().trim();
    }

    private static byte[] varInt(int value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The returned byte count must match the number of bytes actually written.
        int n = WireFormat.writeVarInt(new DataOutputStream(bytes), value);
        assertEquals(n, bytes.size());
        return bytes.toByteArray();
    }

    @Test
    void writesVarInts() throws IOException {
        // 300 is 0x12C: its low seven bits 0x2C plus the continuation bit give 0xAC, and 300 >> 7
        // = 2 is the final byte.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, varInt(300));
        assertArrayEquals(new byte[]{0x7F}, varInt(127));
        // Minus one is accepted and written as five bytes, while minus two is rejected.
        assertArrayEquals(new byte[]{-1, -1, -1, -1, 0x7F}, varInt(-1));
        assertThrows(IllegalArgumentException.class, () -> varInt(-2));
    }

    @Test
    void indexesCostsByPreOrderSkeletonPosition() {
        Profile profile = new Profile(Pruner.create(0));
        record(2, "App.a", "App.main");
        addBatch(profile);
        record(1, "App.b", "App.main");
        record(3, "App.a", "App.main");
        addBatch(profile);
        List<SampleBatch> batches = profile.batches;
        // skeleton: root 0, main 1, a 2, b 3
        assertEquals("2=2", indexes(batches.get(0)));
        assertEquals("2=3 3=1", indexes(batches.get(1)));
        // Four here matches the four skeleton nodes listed above.
        assertEquals(4, profile.root.hits);
        TreeNode main = profile.root.children[0];
        // a, first recorded in batch 0, has batchIndex 0, and b, first recorded in batch 1, has 1.
        assertEquals(0, main.children[0].batchIndex);
        assertEquals(1, main.children[1].batchIndex);
        // There are three distinct methods: main, a and b.
        assertEquals(3, profile.methods.size());
    }

    @Test
    void prunesSmallLeavesIntoTheirParent() {
        Profile profile = new Profile(Pruner.create(5));
        record(1000, "App.hot", "App.main");
        record(1, "App.small", "App.main");
        addBatch(profile);
        SampleBatch batch = profile.batches.get(0);
        // skeleton: root 0, main 1 (holding small's sample), hot 2
        assertEquals("1=1 2=1000", indexes(batch));
        assertEquals(3, profile.root.hits);
        Properties p = ReportWriter.toProperties(batch.info);
        // One node was pruned, yet the total cost still counts all 1001 samples.
        assertEquals("1", p.getProperty("PruneCount"));
        assertEquals("5", p.getProperty("PruneLevel"));
        assertEquals("1001", p.getProperty("Cost.TOTAL"));
    }
}
