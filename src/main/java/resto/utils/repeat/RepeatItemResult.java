/*
 * Immutable result returned by AbstractRepeatItemHolder.updateCache.
 */
package resto.utils.repeat;

import org.jetbrains.annotations.NotNull;

public class RepeatItemResult {
    /**
     * Number of hashes the batch newly added to the cache, not counting items already cached or
     * duplicated within the batch.
     */
    private final int newItemsCount;
    /**
     * Cache size after expired entries were evicted.
     */
    private final int cacheCount;
    private final @NotNull String messageBody;

    public RepeatItemResult(int newItemsCount, int cacheCount, @NotNull String messageBody) {
        this.newItemsCount = newItemsCount;
        this.cacheCount = cacheCount;
        this.messageBody = messageBody;
    }

    public int getNewItemsCount() {
        return newItemsCount;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public @NotNull String getMessageBody() {
        return messageBody;
    }
}
