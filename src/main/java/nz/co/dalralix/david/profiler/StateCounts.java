/*
 * Counts how often a frame was seen in each ThreadCategory, keeping a TOTAL alongside. Until a
 * second distinct state appears it holds just one state and its count. It then switches to an
 * array indexed by ordinal, with TOTAL kept in its own slot. getCount reads either form, and
 * equals, hashCode and toString all go through it, so equal counts compare equal whichever form
 * holds them. write serialises either form with WireFormat.
 */
package nz.co.dalralix.david.profiler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import nz.co.dalralix.david.encoding.WireFormat;

public class StateCounts {
    /**
     * Null while in single-state form. Once allocated it has one slot per ThreadCategory and is
     * never set back to null.
     */
    private long[] counts = null;
    private long singleCount = 0;
    private ThreadCategory singleState = null;

    public boolean isEmpty() {
        if(counts == null){
            if(singleCount == 0){
                return true;
            } else {
                return false;
            }
        }
        for(int i = 0; i < counts.length; i++){
            if(counts[i] > 0){
                return false;
            }
        }
        return true;
    }

    public long getCount(ThreadCategory state){
        if(counts == null){
            // In single form the one count is also the total, so asking for TOTAL gives
            // singleCount.
            if(singleState == state || ThreadCategory.TOTAL == state){
                return singleCount;
            } else {
                return 0;
            }
        } else {
            return counts[state.ordinal()];
        }
    }

    public void increment(ThreadCategory state){
        if(counts == null){
            if(singleState == state){
                singleCount++;
                return;
            } else if(singleState == null){
                singleState = state;
                singleCount = 1;
                return;
            } else {
                // A second distinct state forces the array form. After two RUNNABLE increments,
                // one WAITING gives [3, 1, 0, 2, 0, 0] in ordinal order TOTAL, WAITING, BLOCKED,
                // RUNNABLE, NET_IO, COUNT.
                counts = new long[ThreadCategory.values().length];
                counts[singleState.ordinal()] = singleCount;
                counts[ThreadCategory.TOTAL.ordinal()] = singleCount;
            }
        }
        counts[state.ordinal()]++;
        // Incrementing TOTAL directly must not count it twice.
        if(state != ThreadCategory.TOTAL){
            counts[ThreadCategory.TOTAL.ordinal()]++;
        }
    }

    /**
     * Copies the array rather than sharing it, so the copy and the original can be counted into
     * independently.
     */
    public StateCounts copy(){
        StateCounts ret = new StateCounts();
        if(counts == null){
            ret.singleState = singleState;
            ret.singleCount = singleCount;
        } else {
            ret.counts = new long[counts.length];
            System.arraycopy(counts, 0, ret.counts, 0, counts.length);
        }
        return ret;
    }

    public void merge(StateCounts toMerge){
        // A merge stays in single form when both sides are single and this is empty or holds the
        // same state. For example, merging 2 RUNNABLE into 3 RUNNABLE gives 5 RUNNABLE.
        if(this.counts == null && toMerge.counts == null &&
                (this.singleState == null || this.singleState == toMerge.singleState)){
            this.singleState = toMerge.singleState;
            this.singleCount += toMerge.singleCount;
            return;
        }
        // Otherwise this switches to array form, moving its single count into its state's slot and
        // into TOTAL.
        if(this.counts == null) {
            this.counts = new long[ThreadCategory.values().length];
            if(this.singleState != null){
                this.counts[this.singleState.ordinal()] = this.singleCount;
                this.counts[ThreadCategory.TOTAL.ordinal()] = this.singleCount;
            }
        }
        if(toMerge.counts == null){
            if(toMerge.singleState != null){
                this.counts[toMerge.singleState.ordinal()] += toMerge.singleCount;
                if(toMerge.singleState != ThreadCategory.TOTAL) {
                    this.counts[ThreadCategory.TOTAL.ordinal()] += toMerge.singleCount;
                }
            }
        } else {
            // Both sides are arrays here, so every slot, TOTAL included, is added one for one.
            for(int i = 0; i < this.counts.length; i++){
                this.counts[i] += toMerge.counts[i];
            }
        }
    }

    @Override
    public int hashCode(){
        // Sums through getCount so equal counts in either form hash the same; each long product is
        // narrowed into the int result.
        int ret = 31;
        for(ThreadCategory state : ThreadCategory.values()){
            ret += getCount(state) * 7;
        }
        return ret;
    }

    @Override
    public boolean equals(Object o){
        if(o instanceof StateCounts){
            StateCounts other = (StateCounts) o;
            for(ThreadCategory state: ThreadCategory.values()){
                if(getCount(state) != other.getCount(state)){
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString(){
        long[] list = new long[ThreadCategory.values().length];
        for(ThreadCategory lc : ThreadCategory.values()){
            list[lc.ordinal()] = getCount(lc);
        }
        return Arrays.toString(list);
    }

    public static void write(StateCounts counts, DataOutputStream out) throws IOException {
        // Single form writes the state ordinal as one byte, then the count as a WireFormat
        // var-long. Array form writes the marker byte 0xFF, which no ordinal reaches, and then
        // every slot in ordinal order with TOTAL first.
        if(counts.counts == null){
            out.writeByte((byte)counts.singleState.ordinal());
            WireFormat.writeVarLong(out, counts.singleCount);
        } else {
            out.writeByte(0xFF);
            for(int i = 0; i < counts.counts.length; i++){
                WireFormat.writeVarLong(out, counts.counts[i]);
            }
        }
    }
    
    /**
     * Shared instance that TreeNode.getCounts returns when nothing has been recorded; it rejects
     * any change.
     */
    public static final EmptyStateCounts EMPTY = new EmptyStateCounts();
}
