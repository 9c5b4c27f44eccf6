package nz.co.dalralix.david.encoding;

/**
 * Matches up a call tree node with a tree node.
 */
final class NodePair {
    /**
     * Null when the skeleton node has no matching call in this sample.
     */
    public final nz.co.dalralix.david.profiler.TreeNode callNode;
    public final TreeNode treeNode;

    public NodePair(nz.co.dalralix.david.profiler.TreeNode callNode, TreeNode treeNode) {
        this.callNode = callNode;
        this.treeNode = treeNode;
    }
}
