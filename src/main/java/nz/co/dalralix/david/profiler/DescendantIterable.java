/*
 * Lets a subtree be used in a for-each loop; each call to iterator starts a fresh post-order walk
 * from root.
 */
package nz.co.dalralix.david.profiler;

import java.util.Iterator;

public final class DescendantIterable implements Iterable<TreeNode> {
    final TreeNode root;

    DescendantIterable(TreeNode root) {
        this.root = root;
    }

    @Override
    public final Iterator<TreeNode> iterator() {
        return new DescendantIterator(this);
    }
    
}
