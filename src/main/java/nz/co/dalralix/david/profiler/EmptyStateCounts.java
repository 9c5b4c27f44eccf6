/*
 * A fixed, empty StateCounts shared as StateCounts.EMPTY for nodes with nothing recorded. Reads
 * give zero, and counting into it throws UnsupportedOperationException. copy hands back a fresh
 * mutable StateCounts to count into instead.
 */
package nz.co.dalralix.david.profiler;

public final class EmptyStateCounts extends StateCounts {
    
    EmptyStateCounts(){ }

    @Override
    public final boolean isEmpty(){
        return true;
    }

    @Override
    public final StateCounts copy(){
        return new StateCounts();
    }

    @Override
    public final long getCount(ThreadCategory state){
        return 0;
    }

    @Override
    public final void increment(ThreadCategory state){
        throw new UnsupportedOperationException();
    }

    @Override
    public final void merge(StateCounts toMerge){
        throw new UnsupportedOperationException();
    }
}
