/*
 * Merges sampled call trees into the shared skeleton tree, records each sampled node's costs by
 * its pre-order position, and turns session details and those cost entries into properties and
 * binary output. addToSkeleton walks a call tree and the skeleton together, creating skeleton
 * children on demand through addChild, which keeps every child list sorted by method id and keeps
 * the subtree sizes in hits current. Those two invariants let the walk pair children in one pass
 * and skip unvisited skeleton subtrees by their size.
 */
package nz.co.dalralix.david.encoding;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import nz.co.dalralix.david.profiler.FrameNode;
import nz.co.dalralix.david.profiler.StateCounts;
import nz.co.dalralix.david.profiler.ThreadCategory;

/**
 * Writes session properties and sample costs.
 */
public class ReportWriter {
    static final Logger logger = Logger.getLogger(ReportWriter.class.getName());

    /**
     * getHeader returns this array itself rather than a copy.
     */
    private static final byte[] header = new byte[]{(byte) 218, (byte) 241, (byte) 209};

    /**
     * Negative values, such as the -1 defaults in SessionInfo, mean unset and are left out.
     */
    private static void putNonNegative(Properties p, int count, String key) {
        if (count >= 0) {
            p.setProperty(key, String.valueOf(count));
        }
    }

    private static void putStats(Properties p, String key, Stats stats) {
        if (stats != null) {
            p.setProperty(key + ".mean", String.format("%.6f", stats.mean));
            p.setProperty(key + ".min", String.valueOf(stats.min));
            p.setProperty(key + ".10", String.valueOf(stats.p10));
            p.setProperty(key + ".lq", String.valueOf(stats.lowerQuartile));
            p.setProperty(key + ".median", String.valueOf(stats.median));
            p.setProperty(key + ".uq", String.valueOf(stats.upperQuartile));
            p.setProperty(key + ".90", String.valueOf(stats.p90));
            p.setProperty(key + ".max", String.valueOf(stats.max));
        }
    }

    /**
     * Returns the child with this method id, or inserts a new one before the first child with a
     * larger id, keeping children ascending. Example: ids [2, 5] plus 3 gives [2, 3, 5]. addHit on
     * a new child raises hits of the parent and every ancestor by one.
     */
    private static TreeNode addChild(TreeNode parent, int batchIndex, int methodId) {
        for (int i = 0; i < parent.childCount; i++) {
            TreeNode child = parent.children[i];
            if (child.methodId == methodId)
                return child;
            if (child.methodId > methodId) {
                TreeNode newChild = new TreeNode(parent, methodId, batchIndex);
                parent.insertChild(newChild, i);
                parent.addHit();
                return newChild;
            }
        }
        TreeNode newTree = new TreeNode(parent, methodId, batchIndex);
        parent.insertChild(newTree, parent.childCount);
        parent.addHit();
        return newTree;
    }

    /**
     * Indices recorded are pre-order positions in the skeleton as it stands when this call
     * returns: visited nodes precede any node inserted later in this walk, and skipped subtrees
     * are not changed.
     */
    static void addToSkeleton(MethodTable methods, TreeNode skeletonRoot,
                              nz.co.dalralix.david.profiler.TreeNode sessionRoot, List<IndexedCosts> result,
                              int batchIndex) {
        // Depth first walk pairing call tree nodes with skeleton nodes, recording costs by skeleton index.
        List<NodePair> stack = new ArrayList<>();
        // children of the current node, pushed onto the stack in reverse
        List<NodePair> push = new ArrayList<>();
        stack.add(new NodePair(sessionRoot, skeletonRoot));
        // position of the current node in the skeleton tree
        int index = 0;
        while (!stack.isEmpty()) {
            NodePair pair = stack.remove(stack.size() - 1);
            nz.co.dalralix.david.profiler.TreeNode callNode = pair.callNode;
            TreeNode treeNode = pair.treeNode;
            // Only nodes with a positive TOTAL count produce an entry.
            if (callNode != null && callNode.getCounts().getCount(ThreadCategory.TOTAL) > 0) {
                // If this node has its counts set, then add it to the results.
                result.add(new IndexedCosts(index, callNode.getCounts()));
            }
            // hits covers this node and its whole subtree, so a skeleton node with two leaf
            // children (hits 3) advances index by 3 and none of those nodes is visited.
            if (callNode == null || callNode.getChildCount() == 0) {
                // Nothing to descend into: skip past this node's whole skeleton subtree.
                index += treeNode.hits;
            } else {
                // Count this node and pair its children with skeleton children.
                index++;
                // A single child needs no sorting, so it is paired directly.
                if (callNode.getChildCount() == 1) {
                    nz.co.dalralix.david.profiler.TreeNode only = callNode
                            .getFirstChild();
                    FrameNode frame = only.frame;
                    TreeNode added = addChild(treeNode, batchIndex,
                            methods.idOf(frame.getClassName(), frame
                                    .getMethodName(), frame.getLocation()));
                    for (int i = 0; i < treeNode.childCount; i++) {
                        TreeNode child = treeNode.children[i];
                        if (added == child) {
                            push.add(new NodePair(only, child));
                        } else {
                            push.add(new NodePair(null, child));
                        }
                    }
                } else {
                    // Construct a set of the currently executing children, ordered by method id.
                    MethodSlot[] slots = new MethodSlot[callNode.getChildCount()];
                    for (nz.co.dalralix.david.profiler.TreeNode child
                            : callNode) {
                        FrameNode frame = child.frame;
                        int methodId = methods
                                .idOf(frame.getClassName(), frame.getMethodName(), frame
                                        .getLocation());
                        TreeNode added = addChild(treeNode, batchIndex,
                                methodId);
                        MethodSlot slot = new MethodSlot(methodId, child, added);
                        // Insertion sort into slots by method id: the slot goes into the first
                        // empty cell or before the first larger id, shifting the rest right; the
                        // last cell dropped by the shift is still empty because slots is not yet
                        // full.
                        for (int i = 0; true; i++) {
                            if (slots[i] == null) {
                                slots[i] = slot;
                                break;
                            }
                            if (slot.methodId < slots[i].methodId) {
                                System.arraycopy(slots, i, slots, i + 1, slots.length - (i + 1));
                                slots[i] = slot;
                                break;
                            }
                        }
                    }
                    // Then run through the different children and pair calls up with tree nodes.
                    int mn = 0;
                    // Skeleton children and slots are both ascending by method id, so one pass
                    // pairs each slot with its skeleton child; skeleton children not called in
                    // this sample get a null call node.
                    for (int i = 0; i < treeNode.childCount; i++) {
                        TreeNode child = treeNode.children[i];
                        if (mn < slots.length && slots[mn].treeNode == child) {
                            push.add(new NodePair(slots[mn].callNode, child));
                            mn++;
                        } else {
                            push.add(new NodePair(null, child));
                        }
                    }
                }
            }
            // Moving push onto the stack in reverse makes the lowest child pop next, keeping the
            // walk pre-order, and empties push for the next node.
            while (!push.isEmpty()) {
                stack.add(push.remove(push.size() - 1));
            }
        }
    }

    public static byte[] getHeader() {
        return header;
    }

    /**
     * Optional strings and dates are set only when non-null, counts only when non-negative, one
     * Cost entry per ThreadCategory when costs exist, and each Stats block as eight keys under its
     * prefix.
     */
    public static Properties toProperties(SessionInfo info) {
        Properties p = new Properties();
        if (info.hostname != null) p.setProperty("Hostname", info.hostname);
        if (info.processName != null) p.setProperty("ProcessName", info.processName);
        if (info.start != null)
            p.setProperty("Start", WireFormat.formatDate(info.start));
        if (info.end != null)
            p.setProperty("End", WireFormat.formatDate(info.end));
        putNonNegative(p, info.sampleCount, "SampleCount");
        putNonNegative(p, info.samplingInterval, "SamplingInterval");
        putNonNegative(p, info.size, "Size");
        putNonNegative(p, info.pruneCount, "PruneCount");
        putNonNegative(p, info.pruneLevel, "PruneLevel");
        if (info.costs != null) {
            StateCounts c = info.costs;
            for (ThreadCategory s : ThreadCategory.values()) {
                p.setProperty("Cost." + s.name(), String.valueOf(c.getCount(s)));
            }
        }
        putStats(p, "SampleTime", info.sampleTime);
        putStats(p, "ParseTime", info.parseTime);
        putStats(p, "WaitTime", info.waitTime);
        putStats(p, "DumpTime", info.dumpTime);
        if (info.version != null) p.setProperty("Version", info.version);
        return p;
    }

    public static void writeAll(List<IndexedCosts> entries, OutputStream out)
            throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        try {
            // A 4-byte entry count comes first, then each entry as a varint skeleton index
            // followed by its costs.
            d.writeInt(entries.size());
            for (IndexedCosts entry : entries) {
                WireFormat.writeVarInt(d, entry.index);
                StateCounts.write(entry.costs, d);
            }
        } finally {
            d.flush();
        }
    }
}
