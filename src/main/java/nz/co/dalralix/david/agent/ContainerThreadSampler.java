/*
 * Samples the running JVM's threads by walking its thread containers through the internal
 * jdk.internal.vm API. Each thread's stack goes to a SampleCollector whose frames are named by
 * ContainerFrameLabeler. The constructor refuses to run unless all threads are tracked. open has
 * to run before sample, because it records the calling thread's id, which sampling then skips, and
 * fetches the root container. Each sample is bracketed by the listener's begin and end calls, and
 * getStats drains the call tree built so far.
 */
package nz.co.dalralix.david.agent;

import java.util.Optional;

import jdk.internal.vm.ThreadContainer;
import jdk.internal.vm.ThreadContainers;

import nz.co.dalralix.david.profiler.TreeNodeFactory;
import nz.co.dalralix.david.sampling.SampleCollector;
import nz.co.dalralix.david.sampling.SampleListener;
import nz.co.dalralix.david.sampling.Sampler;

public final class ContainerThreadSampler implements Sampler {
    private final SampleCollector collector;
    private final boolean grouping;
    private long callingThreadId;
    private ThreadContainer rootContainer;
    
    public ContainerThreadSampler(boolean grouping){
        collector = new SampleCollector(new ContainerFrameLabeler(this));
        // Sampling reaches only threads found in the container tree, so construction fails with
        // IllegalStateException unless every thread is tracked.
        if(!ThreadContainers.trackAllThreads()){
            throw new IllegalStateException("Not tracking all threads");
        }
        this.grouping = grouping;
    }
    
    @Override
    public final String toString() {
        if(grouping) {
            return "Grouping direct thread sampler";
        } else {
            return "Non-grouping direct thread sampler";
        }
    }
    
    @Override
    public final void open() {
        callingThreadId = Thread.currentThread().threadId();
        rootContainer = ThreadContainers.root();
    }

    @Override
    public final void sample(SampleListener listener) {
        listener.beginSample();
        sampleContainer(rootContainer);
        listener.endSample();
    }
    
    private void sampleContainer(ThreadContainer container) {
        // With grouping on, each thread is labelled with its container's name, or
        // '<unnamed-group>' when the container has none. Without grouping the label is null.
        final String containerName = grouping ?
            Optional.ofNullable(container.name()).orElse("<unnamed-group>")
            : null;
        container.threads().forEach((thread) -> {
            if(thread.threadId() != callingThreadId){
                Thread.State state = thread.getState();
                StackTraceElement[] trace = thread.getStackTrace();
                // Threads with an empty stack, such as ones not yet started or already ended, are
                // skipped. trace[0] is the innermost frame, so it tells whether the thread is
                // currently in native code.
                if(trace != null && trace.length > 0){
                    boolean inNative = trace[0].isNativeMethod();
                    collector.record(containerName, state, inNative, trace, trace.length);
                }
            }
        });
        // Recurses into child containers, so the whole tree under the root is covered depth-first.
        container.children().forEach((subContainer) -> {
            sampleContainer(subContainer);
        });
    }

    @Override
    public final void close() {
        // It's in-process, there's nothing to close
    }

    @Override
    public final TreeNodeFactory getStats() {
        return collector.drainTree();
    }
}
