/*
 * Exposes this JVM's platform MBean server through a JMXMP connector on a free port and takes one
 * sample with ThreadDumpSampler against it. A daemon thread parked inside parkHere gives a known
 * frame that the sampled tree must contain, and the latch ensures that thread is inside parkHere
 * before sampling starts.
 */
package nz.co.dalralix.david.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import nz.co.dalralix.david.profiler.CountedFrameNode;
import nz.co.dalralix.david.profiler.ThreadCategory;
import nz.co.dalralix.david.profiler.TreeNodeFactory;
import nz.co.dalralix.david.sampling.SampleTimer;
import org.junit.jupiter.api.Test;

class ThreadDumpSamplerTest {
    private static final CountDownLatch parked = new CountDownLatch(1);

    private static void parkHere() {
        // The countdown happens inside parkHere, so the frame is on the thread's stack once await
        // returns, even before park is reached.
        parked.countDown();
        LockSupport.park();
    }

    @Test
    void samplesAJvmOverJmxmp() throws Exception {
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:jmxmp://localhost:0"), null, ManagementFactory.getPlatformMBeanServer());
        server.start();
        Thread thread = new Thread(ThreadDumpSamplerTest::parkHere, "parked");
        thread.setDaemon(true);
        thread.start();
        parked.await();
        try {
            ThreadDumpSampler sampler = new ThreadDumpSampler("localhost:" + server.getAddress().getPort());
            // The sampler is used in the order open, sample, close, and its stats are read
            // afterwards.
            sampler.open();
            sampler.sample(new SampleTimer());
            sampler.close();
            TreeNodeFactory stats = sampler.getStats();
            assertTrue(stats.totals.getCount(ThreadCategory.TOTAL) > 0);
            assertTrue(stats.methodRefs().stream().anyMatch(f -> ((CountedFrameNode) f).getMethodName().equals("parkHere")
                    && ((CountedFrameNode) f).getClassName().equals(ThreadDumpSamplerTest.class.getName())));
        } finally {
            // Unparking lets the daemon thread end, and the server is stopped even when an
            // assertion fails.
            LockSupport.unpark(thread);
            server.stop();
        }
    }
}
