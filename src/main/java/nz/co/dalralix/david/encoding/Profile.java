/*
 * Builds a whole profile from samples: each added sample is optionally pruned, then its call tree
 * is merged into one shared skeleton tree whose methods are numbered through a shared MethodTable.
 * The costs of that sample are recorded as a new SampleBatch, keyed by skeleton positions, and
 * batches keep the order in which samples were added.
 */
package nz.co.dalralix.david.encoding;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import nz.co.dalralix.david.profiler.CallTracker;
import nz.co.dalralix.david.profiler.StateCounts;
import nz.co.dalralix.david.profiler.ThreadCategory;

/**
 * Encapsulates an entire profile.
 *
 * Merges the samples of every batch into a single skeleton tree.
 */
public final class Profile {

    public final MethodTable methods = new MethodTable();
    public final TreeNode root = new TreeNode(null, -1, 0);
    public final List<SampleBatch> batches = new ArrayList<>();
    public final String uuid;
    private final Pruner pruner;
    private int pruneCount = 0;
    private int size = 0;
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HHmmss").withZone(ZoneId.systemDefault());


    public Profile(Pruner pruner) {
        this(null, pruner);
    }

    private Profile(String uuid, Pruner pruner) {
        this.uuid = UUID.randomUUID().toString();
        this.pruner = pruner;
    }

    public final int batchCount() {
        return batches.size();
    }

    /**
     * Add a sample to the profile as a new batch.
     */
    public final void addSample(Sample s) {
        SampleBatch batch = new SampleBatch(s.time, s.info);
        CallTracker tracker = s.tracker;
        process(s.info, tracker);
        // The batch index is the count before this batch is appended, so the first batch is 0 and
        // skeleton nodes first created now carry that index.
        ReportWriter.addToSkeleton(methods, root, tracker.root, batch.samples, batches.size());
        if (ReportWriter.logger.isLoggable(Level.FINE)) {
            int smalls = 0;
            long counts = 0;
            long count1 = 0;
            for (IndexedCosts entry : batch.samples) {
                long c = entry.costs.getCount(ThreadCategory.TOTAL);
                counts += c;
                if (c <= 4) {
                    smalls++;
                    count1 += c;
                }
            }
            // Logs the skeleton node count, the number of recorded entries, how many entries have
            // a TOTAL of 4 or less, and their share of all TOTAL counts as a percent.
            ReportWriter.logger.fine(String.format("skeleton = %d   counts = %d   oneCounts = %d (%2f)  method = %d", root.hits, batch.samples
                    .size(), smalls, ((double) (count1 * 100L) / counts), methods.size()));
        }
        batches.add(batch);
    }

    /**
     * Pruning runs only when the pruner's begin returns true. size and pruneCount are never reset,
     * so the values copied into info are running totals over every sample pruned by this profile.
     */
    private void process(SessionInfo info, CallTracker tree) {
        if (pruner.begin(info, tree)) {
            pruneChildren(tree.root);
            info.size = size;
            info.pruneCount = pruneCount;
            pruner.finish();
        }
    }

    /**
     * Iterate over the descendants of the node, removing anything the pruner has flagged for removal
     * and merging its costs into its parent.
     */
    private void pruneChildren(nz.co.dalralix.david.profiler.TreeNode node) {
        Iterator<nz.co.dalralix.david.profiler.TreeNode> it = node.descendants().iterator();
        while (it.hasNext()) {
            nz.co.dalralix.david.profiler.TreeNode child = it.next();
            if (pruner.shouldPrune(child)) {
                nz.co.dalralix.david.profiler.TreeNode parent = child.getParent();
                StateCounts childCosts = child.getCounts();
                // An empty parent takes the child's counts object itself instead of merging into
                // an empty one.
                if (parent.getCounts().isEmpty()) {
                    parent.counts = childCosts;
                } else {
                    parent.getCounts().merge(childCosts);
                }
                pruneCount++;
                // Removal goes through the iterator so the walk over descendants can continue.
                it.remove();
            } else {
                size++;
            }
        }
    }

    public static String formatTime(SampleBatch s) {
        return s.info.start == null ? "entry" : timestampFormat
                .format(s.info.start.toInstant());
    }
}
