/*
 * Test helper: collects the messages a log4j logger writes while it is open, at the level given; closing it
 * detaches the collector and gives the logger its level back.
 */
package resto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;

public final class LogLines implements AutoCloseable {

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final Logger logger;
    private final Level level;
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            lines.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    public LogLines(@NotNull Logger logger, @NotNull Level level) {
        this.logger = logger;
        this.level = logger.getLevel();
        logger.addAppender(appender);
        logger.setLevel(level);
    }

    /** The messages collected so far, in order. */
    @NotNull
    public List<String> lines() {
        return lines;
    }

    @Override
    public void close() {
        logger.removeAppender(appender);
        logger.setLevel(level);
    }
}
