package nz.co.dalralix.david.profiler;

/**
 * Manages the storage tree being built. Stores summary data about the full
 * tree in addition to creating new nodes in it.
 */
public final class TreeNodeFactory extends CallTracker {
    public final StateCounts totals = new StateCounts();
    /**
     * Goes up by one on every createNode call.
     */
    public int nodeCount = 0;

    public TreeNodeFactory(){   }

    @Override
    public final CountedFrameNode createMethodRef(FrameKey key){
        return new CountedFrameNode(key);
    }

    @Override
    public final ChildTreeNode createNode(FrameNode frame, TreeNode parent) {
        // The tree only holds counted frames and ChildTreeNode parents, so any other subtype
        // throws ClassCastException. A null parent passes the cast.
        CountedFrameNode countedFrame = (CountedFrameNode)frame;
        ChildTreeNode childParent = (ChildTreeNode)parent;
        nodeCount++;
        return new ChildTreeNode(countedFrame, childParent);
    }
}
