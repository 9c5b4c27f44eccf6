package nz.co.dalralix.david.profiler;

/**
 * Node in a call tree.  Records the frame node that this represents and the
 * parent node in the tree (or null if this is the root).
 */
public final class ChildTreeNode extends TreeNode {

    /**
     * parent is null only for the root. The node is not in its parent's child list until
     * findOrAddChild links it.
     */
    public ChildTreeNode(CountedFrameNode frame, ChildTreeNode parent){
        super(frame, parent);
    }
}
