/*
 * Resolves frames for the SampleCollector built by ThreadDumpSampler. Each frame object is cast to
 * StackTraceElement and its method or class name is returned, so any other frame type fails the
 * cast.
 */
package nz.co.dalralix.david.agent;

import nz.co.dalralix.david.sampling.FrameResolver;

final class ThreadFrameLabeler implements FrameResolver {
    private ThreadDumpSampler owner;

    ThreadFrameLabeler(ThreadDumpSampler owner){
        this.owner = owner;
    }

    @Override
    public final String methodName(Object frame) {
        return ((StackTraceElement)frame).getMethodName();
    }

    @Override
    public final String className(Object frame) {
          return ((StackTraceElement)frame).getClassName();
    }
}
