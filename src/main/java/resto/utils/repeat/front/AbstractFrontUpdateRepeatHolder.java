/*
 * Handles the logging side of repeat holders for imported front data: each batch goes through the
 * inherited cache update, and only the resulting summary reaches the debug log. Verbosity and
 * maximum age come from core properties, which subclasses supply together with the formatter for
 * their item type.
 */
package resto.utils.repeat.front;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoCoreProperties;
import resto.utils.log4j.RestoLogger;
import resto.utils.repeat.AbstractRepeatItemHolder;
import resto.utils.repeat.RepeatItemFormatter;
import resto.utils.repeat.RepeatItemResult;

/**
 * Base container for repeat processing of last imported objects
 */
public class AbstractFrontUpdateRepeatHolder<TItem> extends AbstractRepeatItemHolder<TItem> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    
    @NotNull
    private final RestoCoreProperties restoProperties;
    
    public AbstractFrontUpdateRepeatHolder(
        @NotNull final RepeatItemFormatter<TItem> formatter,
        @NotNull final RestoCoreProperties restoProperties
    ) {
        super(formatter);
        this.restoProperties = restoProperties;
    }
    
    /**
     * The first count is the batch size, while the new-item count, cache size and message body
     * come from the RepeatItemResult returned by the inherited cache update.
     */
    public void logItemsOnce(@NotNull final Collection<TItem> newItems) {
        final RepeatItemResult repeatItemResult = updateCache(newItems);
        LOG.debug.format(
            "Importing %d objects, including %d new (cache state: %d):%n%s",
            newItems.size(), repeatItemResult.getNewItemsCount(), repeatItemResult.getCacheCount(), repeatItemResult.getMessageBody()
        );
    }
    
    /**
     * Both settings are read from the properties on every call rather than stored, so the holder
     * follows their current values.
     */
    @Override
    public boolean isVerbose() {
        return restoProperties.isImportFrontDataLogVerbose();
    }
    
    @Override
    public int getMaxAgeSec() {
        return restoProperties.getImportFrontDataLogMaxAgeSec();
    }
}
