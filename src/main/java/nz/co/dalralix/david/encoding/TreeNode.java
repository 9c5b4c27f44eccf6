/*
 * A skeleton tree node storing a method id and the batch that created it, with its children kept
 * in a growable array.
 */
package nz.co.dalralix.david.encoding;

/**
 * A skeleton tree node, which refers to its method by id instead of holding a frame.
 */
public final class TreeNode {
    private final TreeNode parent;
    final int methodId;
    final int batchIndex;
    /**
     * Number of nodes in this subtree including itself; a new node counts 1 and addHit keeps
     * ancestors current.
     */
    int hits = 1;
    int childCount = 0;
    TreeNode[] children = new TreeNode[1];

    public TreeNode(TreeNode parent, int methodId, int batchIndex) {
        this(parent, methodId, batchIndex, 1);
    }

    private TreeNode(TreeNode parent, int methodId, int batchIndex, int hits) {
        this.parent = parent;
        this.methodId = methodId;
        this.batchIndex = batchIndex;
        this.children = new TreeNode[1];
    }

    /**
     * offset must be between 0 and childCount; later children shift right by one.
     */
    protected final void insertChild(TreeNode child, int offset) {
        ensureCapacity(childCount + 1);
        if (offset < childCount) {
            System.arraycopy(children, offset, children, offset + 1, childCount - offset);
        }
        children[offset] = child;
        childCount++;
    }

    /**
     * Doubling the length always covers a target of childCount + 1.
     */
    private void ensureCapacity(int targetCapacity) {
        if (children.length < targetCapacity) {
            if (children.length == 0) {
                children = new TreeNode[1];
                return;
            } else {
                TreeNode[] g = new TreeNode[children.length << 1];
                System.arraycopy(children, 0, g, 0, children.length);
                children = g;
            }
        }
    }

    /**
     * Raises hits on this node and every ancestor up to the root.
     */
    protected final void addHit() {
        TreeNode h = this;
        while (h != null) {
            h.hits++;
            h = h.parent;
        }
    }
}
