/*
 * Node of a call tree. It keeps its children as a doubly linked list through firstChild, lastChild
 * and sibling links, with a child count, and carries StateCounts created on first use.
 * findOrAddChild grows the tree: it finds the child for a frame, or has a TreeNodeFactory create
 * one and appends it. unlink detaches a node again and is what both iterators' remove calls.
 * iterator walks direct children, and descendants walks the whole subtree in post-order.
 */
package nz.co.dalralix.david.profiler;

import java.util.Iterator;

public abstract class TreeNode implements Iterable<TreeNode> {
    public final FrameNode frame;
    protected final TreeNode parent;
    protected TreeNode firstChild;
    protected TreeNode lastChild;
    private TreeNode   previousSibling;
    protected TreeNode nextSibling;
    private int childCount;
    public StateCounts counts;
    /**
     * True once the node sits in its parent's child list. A node without a parent counts as linked
     * from the start, so it is never appended anywhere.
     */
    private boolean linked;

    public TreeNode(CountedFrameNode frame, ChildTreeNode parent){
        childCount = 0;
        this.frame = frame;
        this.parent = parent;
        linked = parent == null;
    }

    public final StateCounts getCounts() {
        if(counts == null){
            // Returns the shared read-only EMPTY when nothing has been recorded, so callers must
            // not count into the result.
            return StateCounts.EMPTY;
        } else {
            return counts;
        }
    }

    public final TreeNode getParent(){
        return parent;
    }

    public final int getChildCount() { return childCount; }

    /**
     * Repoints the neighbouring siblings around this node, or the parent's firstChild and
     * lastChild at either end, and lowers the parent's count. The parent is dereferenced, so this
     * applies only to a node that has one.
     */
    protected final boolean unlink() {
        TreeNode p = parent;
        parent.childCount--;
        if(nextSibling == null){
            p.lastChild = previousSibling;
        } else {
            nextSibling.previousSibling = previousSibling;
        }
        if(previousSibling == null){
            p.firstChild = nextSibling;
        } else {
            previousSibling.nextSibling = nextSibling;
        }
        return true;
    }

    /**
     * Returns an Iterable that will perform a depth-first traversal of this node and all
     * it's children and child's children.  The root node of the traversal is this node.
     *
     * @return an Iterable to traverse this node and all descendants
     * @see #iterator
     */
    public final DescendantIterable descendants() {
        return new DescendantIterable(this);
    }

    /**
     * Returns the first child node, or null if there is none.
     */
    public final TreeNode getFirstChild(){
        return firstChild;
    }

    public final TreeNode findOrAddChild(TreeNodeFactory builder, CountedFrameNode match){
        // Children match by frame identity, since neither FrameNode nor CountedFrameNode overrides
        // equals. The scan is linear in the number of children.
        for(TreeNode child = firstChild; child != null; child = child.nextSibling){
            if(child.frame.equals(match)){
                return child;
            }
        }
        ChildTreeNode ret = builder.createNode(match, this);
        TreeNode child = ret;
        // The new node is appended at the tail of the parent it was created with. The linked flag
        // keeps a node from being appended twice.
        if(!child.linked){
            TreeNode parent = child.parent;
            parent.childCount++;
            if(parent.firstChild == null){
                parent.firstChild = child;
            } else {
                child.previousSibling = parent.lastChild;
                parent.lastChild.nextSibling = child;
            }
            parent.lastChild = child;
            child.linked = true;
        }
        return ret;
    }

    public final void recordState(ThreadCategory state) {
        // Counts are created on first use, so a node that never records keeps counts null and
        // reports EMPTY.
        if(counts == null){
            counts = new StateCounts();
        }
        counts.increment(state);
    }

    /**
     * Iterates direct children only; descendants covers the whole subtree.
     */
    public Iterator<TreeNode> iterator() {
        return new ChildIterator(this);
    }
}
