/*
 * Walks the direct children of one TreeNode by following nextSibling links from firstChild. next
 * reads the following sibling before it returns a node, so remove can unlink the last returned
 * node without breaking the walk. Once past the end, next returns null.
 */
package nz.co.dalralix.david.profiler;

import java.util.Iterator;

final class ChildIterator implements Iterator<TreeNode> {
    private TreeNode nextNode;
    private TreeNode parent;
    private TreeNode lastReturned;

    ChildIterator(TreeNode parent){
        this.parent = parent;
        this.lastReturned = null;
        this.nextNode = parent.firstChild;
    }

    @Override
    public final boolean hasNext() {
        if(nextNode != null){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void remove() {
        if(lastReturned != null){
            lastReturned.unlink();
        }
    }

    @Override
    public final TreeNode next() {
        lastReturned = nextNode;
        nextNode = lastReturned == null ? null
            : lastReturned.nextSibling;
        return lastReturned;
    }
}
