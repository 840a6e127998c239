/*
 * Tracks which items were seen recently so that repeated ones can be collapsed in a message.
 * updateCache runs under a private lock: it first clears the hash map when the local date has
 * changed, then builds the message body against hashes from earlier calls. It then records every
 * item of the batch with the current nanoTime and evicts entries older than getMaxAgeSec. The
 * formatter supplies each item's hash, type, header and full text.
 */
package resto.utils.repeat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.core.EntityUtil;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractRepeatItemHolder<TItem> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final @NotNull RepeatItemFormatter<TItem> formatter;
    private final RepeatItemHolderLock lock;
    /**
     * Maps an item hash to the System.nanoTime of its last sighting; putting an existing key again
     * refreshes the time without changing insertion order.
     */
    private final @GuardedBy("lock") Map<String, Long> oldItemHashes;
    private @GuardedBy("lock") LocalDate refreshDate;

    protected AbstractRepeatItemHolder(@NotNull RepeatItemFormatter<TItem> formatter) {
        this.lock = new RepeatItemHolderLock();
        this.oldItemHashes = new LinkedHashMap<>();
        this.refreshDate = LocalDate.now();
        this.formatter = formatter;
    }

    public abstract boolean isVerbose();

    public abstract int getMaxAgeSec();

    public @NotNull RepeatItemResult updateCache(@NotNull final Collection<TItem> newItems) {
        synchronized (lock) {

            final LocalDate today = LocalDate.now();
            if (!refreshDate.equals(today)) {
                LOG.debug.format("Cache cleared due to new local date: %s, previous %s", today, refreshDate);

                oldItemHashes.clear();
                refreshDate = today;
            }

            final long now = System.nanoTime();
            oldItemHashes.entrySet().removeIf(
                    entry -> now - entry.getValue() > getMaxAgeSec() * DateUtils.NANOS_PER_SECOND);

            // Formatting must come before recording the batch; otherwise every item of the batch
            // would already be in the map and all would be reported as repeated.
            String messageBody = formatMessageBody(System.lineSeparator(), newItems);

            final int oldSize = oldItemHashes.size();
            newItems.forEach(item -> oldItemHashes.put(formatter.getHash(item), now));
            // Counts only hashes new to the map: with A cached and batch [A, B, B], the size goes
            // from 1 to 2, so added is 1, and A's time is refreshed.
            int added = oldItemHashes.size() - oldSize;

            oldItemHashes.entrySet().removeIf(
                    entry -> now - entry.getValue() > getMaxAgeSec() * DateUtils.NANOS_PER_SECOND);

            return new RepeatItemResult(added, oldItemHashes.size(), messageBody);
        }
    }

    protected @NotNull String formatMessageBody(@NotNull final String lineSeparator,
                                              @NotNull final Collection<TItem> newItems) {
        // Java monitors are re-entrant, so the call from updateCache, which already holds the
        // lock, does not block.
        synchronized (lock) {
            int repeatedTotal = 0;
            final Map<String, Integer> repeatedCounts = new HashMap<>();
            final StringBuilder repeatedText = new StringBuilder();
            final List<String> fullMessageList = new ArrayList<>(newItems.size());
            int index = 0;

            // index is 1-based and counts every item, repeated or not, so headers and full texts
            // carry the item's position in the batch.
            for (TItem newItem : newItems) {
                index++;

                boolean repeated = oldItemHashes.containsKey(formatter.getHash(newItem));
                // Without verbose mode only the first repeated header of a run is listed, followed
                // by ", ...". For items [A new, B seen, C seen, D new] the lines are A's full text
                // at 1, "repeated objects (2 total): <counts>: <B's header at 2>, ...", then D's
                // full text at 4.
                if (repeated) {
                    if (repeatedTotal == 0) {
                        repeatedText.append(formatter.formatHeader(newItem, index));
                    } else if(isVerbose()) {
                        repeatedText.append(", ").append(formatter.formatHeader(newItem, index));
                    } else if (repeatedTotal == 1) {
                        repeatedText.append(", ...");
                    }

                    repeatedTotal++;
                    repeatedCounts.merge(formatter.getType(newItem), 1, Integer::sum);
                } else {
                    // previous message had repeated items
                    if (repeatedTotal > 0) {
                        fullMessageList.add(String.format(
                                "repeated objects (%d total): %s: %s",
                                repeatedTotal,
                                EntityUtil.formatCounts(repeatedCounts),
                                repeatedText.toString()));

                        repeatedTotal = 0;
                        repeatedCounts.clear();
                        repeatedText.setLength(0);
                    }

                    fullMessageList.add(formatter.formatFull(newItem, index));
                }
            }

            // Flushes a repeated run that reaches the end of the batch, which the loop alone would
            // drop.
            if (repeatedTotal > 0) {
                fullMessageList.add(String.format(
                        "repeated objects (%d total): %s: %s",
                        repeatedTotal,
                        EntityUtil.formatCounts(repeatedCounts),
                        repeatedText.toString()));
            }

            return String.join(lineSeparator, fullMessageList);
        }
    }

    /**
     * Instances serve only as the monitor; because the field is private, no outside code can
     * synchronize on it.
     */
    private static final class RepeatItemHolderLock {
        private RepeatItemHolderLock() {
        }
    }
}
