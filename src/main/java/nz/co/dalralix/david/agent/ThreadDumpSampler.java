/*
 * Samples threads through a ThreadMXBean, either this JVM's own bean or a proxy to another JVM
 * reached over a JMX connection. Each thread's state, native flag and stack go to a
 * SampleCollector whose frames are named by ThreadFrameLabeler. The constructor chooses local or
 * remote mode by whether an address is given. open sets which thread id to skip, sample takes one
 * full dump per call, close shuts any remote connection, and getStats drains the tree built so
 * far.
 */
package nz.co.dalralix.david.agent;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import nz.co.dalralix.david.profiler.TreeNodeFactory;
import nz.co.dalralix.david.sampling.SampleCollector;
import nz.co.dalralix.david.sampling.SampleListener;
import nz.co.dalralix.david.sampling.Sampler;

public final class ThreadDumpSampler implements Sampler {
    private final SampleCollector collector;
    private final ThreadMXBean threadBean;
    private final JMXConnector connector;
    private long excludedThreadId;

    public ThreadDumpSampler(String jmxAddr) throws IOException {
        collector = new SampleCollector(new ThreadFrameLabeler(this));
        if(jmxAddr == null) {
            threadBean = ManagementFactory.getThreadMXBean();
            connector = null;
        } else {
            // jmxAddr is appended to a JMXMP service URL, so it takes the host:port form that URL
            // scheme uses. A failed connection surfaces as IOException from the constructor.
            connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://" + jmxAddr));
            threadBean = ManagementFactory.newPlatformMXBeanProxy(
                    connector.getMBeanServerConnection(),
                ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
        }
    }
    
    @Override
    public final String toString() {
        return "Thread dump sampler";
    }
    
    @Override
    public final void open() {
        // Locally, the thread that calls open is left out of samples. Remotely no thread is left
        // out, since thread ids are positive and never equal -1.
        if(connector == null){
            excludedThreadId = Thread.currentThread().getId();
        } else {
            excludedThreadId = -1;
        }
    }

    @Override
    public final void sample(SampleListener listener) {
        // The dump is taken before beginSample and without locked monitor or synchronizer details,
        // so the listener brackets only the recording of the threads.
        ThreadInfo[] threadInfos = threadBean.dumpAllThreads(false, false);
        listener.beginSample();
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo.getThreadId() != excludedThreadId) {
                StackTraceElement[] stackTrace = threadInfo.getStackTrace();
                collector.record(null, threadInfo.getThreadState(),
                    threadInfo.isInNative(), stackTrace, stackTrace.length);
            }
        }
        listener.endSample();
    }

    @Override
    public final void close() {
        // A failure while closing the connection is ignored, so close never throws.
        try {
            if (connector != null) {
                connector.close();
            }
        } catch(IOException ioe) {
            // Ignore
        }
    }

    @Override
    public final TreeNodeFactory getStats() {
        return collector.drainTree();
    }
}
