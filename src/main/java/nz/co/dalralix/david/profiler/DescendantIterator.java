/*
 * Walks a subtree in post-order without a stack, starting from the root held by
 * DescendantIterable. The constructor and each call to next advance to the following node, using
 * sibling and parent links to climb back up.
 */
package nz.co.dalralix.david.profiler;

import java.util.Iterator;

final class DescendantIterator implements Iterator<TreeNode> {
    private DescendantIterable iterable;
    private TreeNode nextNode;
    private TreeNode current;
    private final TreeNode end;

    DescendantIterator(DescendantIterable iterable){
        this.iterable = iterable;
        nextNode = null;
        current = null;
        TreeNode root = this.iterable.root;
        // end is the first node reached after leaving root's subtree: its next sibling, else its
        // parent, which is null for a tree root.
        end = root.nextSibling == null ? root.parent : root.nextSibling;
        advance();
    }

    @Override
    public final boolean hasNext(){
        if(nextNode != null) {
            return true;
        } else {
            return false;
        }
    }

    // Moves to the next node in post-order: children are returned before their parent.
    private void advance() {
        TreeNode toExamine = nextNode == null ? iterable.root : nextNode;
        while(true){
            // Tracing root R with children A and B, where A holds C, gives the order C, A, B, R. A
            // node just returned passes control to its next sibling or else to its parent. A
            // parent is returned once its last child has been.
            if(nextNode == toExamine){
                toExamine = toExamine.nextSibling != null ? toExamine.nextSibling : toExamine.parent;
                continue;
            }
            if(toExamine == end){
                nextNode = null;
                return;
            }
            if(toExamine.firstChild == null || nextNode == toExamine.lastChild){
                nextNode = toExamine;
                return;
            }
            toExamine = toExamine.firstChild;
        }
    }

    @Override
    public final void remove(){
        if(current != null) {
            current.unlink();
        }
    }

    @Override
    public final TreeNode next(){
        // advance runs before current is returned, so remove can unlink current without disturbing
        // the node that comes next.
        current = nextNode;
        advance();
        return current;
    }
}
