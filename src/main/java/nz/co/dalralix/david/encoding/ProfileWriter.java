/*
 * Serialises the skeleton tree and the method table with DataOutputStream; each write method
 * flushes but does not close the caller's stream.
 */
package nz.co.dalralix.david.encoding;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the skeleton tree and the method table to streams.
 */
public final class ProfileWriter {
    /**
     * Writes the skeleton tree in pre-order to the stream.
     */
    public static void writeTree(TreeNode root, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        try {
            writeNode(root, d);
        } finally {
            d.flush();
        }
    }

    private static void writeNode(TreeNode root, DataOutputStream d) throws IOException {
        List<TreeNode> q = new ArrayList<>();
        q.add(root);
        while (!q.isEmpty()) {
            // Pops from the end of a list used as a stack; pushing children in reverse makes child
            // 0 come out first, giving pre-order, and each node writes methodId, batchIndex and
            // childCount as varints so a reader can rebuild the shape.
            TreeNode n = q.remove(q.size() - 1);
            WireFormat.writeVarInt(d, n.methodId);
            WireFormat.writeVarInt(d, n.batchIndex);
            WireFormat.writeVarInt(d, n.childCount);
            for (int i = n.childCount - 1; i >= 0; i--) {
                q.add(n.children[i]);
            }
        }
    }

    /**
     * Writes out the methods to the stream, ordered by id.
     */
    public static void writeMethods(MethodTable methods, OutputStream out) throws IOException {
        // Ids are dense from 0, so each key lands at its id and the array is written in id order,
        // preceded by a 4-byte count.
        MethodKey[] mtable = new MethodKey[methods.ids.size()];
        for (Map.Entry<MethodKey, Integer> entry : methods.ids.entrySet()) {
            mtable[entry.getValue()] = entry.getKey();
        }
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeInt(mtable.length);
            for (MethodKey s : mtable) {
                d.writeUTF(s.className);
                d.writeUTF(s.methodName);
                d.writeUTF(s.descriptor);
            }
        } finally {
            d.flush();
        }
    }
}
