package nz.co.dalralix.david.encoding;

/**
 * Matches up a particular method with a call and tree node.
 */
final class MethodSlot {
    /**
     * addToSkeleton sorts these by methodId so they line up with the skeleton's ordered children.
     */
    public final int methodId;
    public final nz.co.dalralix.david.profiler.TreeNode callNode;
    public final TreeNode treeNode;

    public MethodSlot(int methodId, nz.co.dalralix.david.profiler.TreeNode callNode, TreeNode treeNode) {
        this.methodId = methodId;
        this.callNode = callNode;
        this.treeNode = treeNode;
    }
}
