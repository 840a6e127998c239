/*
 * Shortens thread names for a log4j pattern layout. convert takes the event's thread name and
 * looks it up in a static MappedTokensCache whose mapping function is convertThreadName; its two
 * callbacks only emit debug messages, one worded for a new mapping and one for an existing one.
 * convertThreadName tries the REPLACEMENTS in order, and the Task replacements also append a
 * thread id found among live threads. getCurrentMappings exposes the cache's current table.
 */
package resto.utils.log4j.pattern;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.log4j.MappedTokensCache;
import resto.utils.log4j.RestoLogger;

/**
 * Shortens long ActiveMQ thread names in log output.
 */
public class ThreadNameShortenedPatternConverter extends PatternConverter {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Order matters: the first entry whose output differs from the input wins. Matching uses
     * replaceAll, so a pattern can hit part of a name. For example, "ActiveMQ
     * BrokerService[localhost] Task-7" becomes "AmqBrokerTask-007", plus "@" and an id when
     * exactly one live thread has that name.
     */
    private final static PatternReplacement[] REPLACEMENTS = {
            new PatternReplacement("Broker Starting Thread", "AmqBrokerStart"),
            new PatternReplacement("Persistence Adapter Starting Thread", "AmqPersistStart"),
            new PatternReplacement("triggerStartAsyncNetworkBridgeCreation: remoteBroker=(.+), localBroker=.+", "AmqBridgeCreator->$1"),
            new PatternReplacement("ActiveMQ VMTransport:.*", "AmqVmTransport"),
            new PatternReplacement("ActiveMQ InactivityMonitor Worker(.*)", "AmqInactivityMonitor$1"),
            new PatternReplacement("ActiveMQ Transport:(.+)@[0-9]*", "AmqTransport:$1"),
            new PatternReplacement("ActiveMQ BrokerService\\[.+\\] Task-([0-9]{1})$", "AmqBrokerTask-00$1", true),
            new PatternReplacement("ActiveMQ BrokerService\\[.+\\] Task-([0-9]{2})$", "AmqBrokerTask-0$1", true),
            new PatternReplacement("ActiveMQ BrokerService\\[.+\\] Task-([0-9]{3,})", "AmqBrokerTask-$1", true),
    };

    private static final MappedTokensCache MAPPED_THREAD_NAMES_CACHE = new MappedTokensCache(
            ThreadNameShortenedPatternConverter::convertThreadName,
            (token, shortToken) -> {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Mapping thread name to a shortened one: \"%s\" -> \"%s\"", token, shortToken));
                }
            },
            (token, shortToken) -> {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Already mapped thread name to a shortened one: \"%s\" -> \"%s\"", token, shortToken));
                }
            }
    );

    public ThreadNameShortenedPatternConverter(FormattingInfo fi) {
        super(fi);
    }

    @Override
    protected String convert(LoggingEvent event) {
        String threadName = event.getThreadName();

        // The cache is static, so every instance of this converter shares the same mappings.
        return MAPPED_THREAD_NAMES_CACHE.compute(threadName).getFirstStrict();
    }

    @Nullable
    private static String convertThreadName(@Nullable final String threadName) {
        // A null name, or one that no replacement changes, is returned as is.
        if (threadName != null)
            for (PatternReplacement replacement : REPLACEMENTS) {
                String result = replacement.replace(threadName);
                if (!threadName.equals(result))
                    return result;
            }

        return threadName;
    }

    public static @NotNull Map<String, String> getCurrentMappings() {
        return MAPPED_THREAD_NAMES_CACHE.getCurrentMappings();
    }

    private static class PatternReplacement {
        private final @NotNull Pattern pattern;
        private final @NotNull String replacement;
        /**
         * When set, a replacement that changed the name gets "@" and the thread id appended.
         */
        private final boolean appendThreadId;

        PatternReplacement(@NotNull String pattern, @NotNull String replacement) {
            this(pattern, replacement, false);
        }

        PatternReplacement(@NotNull String pattern, @NotNull String replacement, boolean appendThreadId) {
            this.pattern = Pattern.compile(pattern);
            this.replacement = replacement;
            this.appendThreadId = appendThreadId;
        }

        public String replace(@NotNull final String source) {
            String result = pattern.matcher(source).replaceAll(replacement);

            // The id is looked up only when this pattern actually changed the name, so names
            // handled by other patterns never trigger the thread scan.
            if (appendThreadId && !source.equals(result)) {
                Long threadId = getThreadIdByName(source);
                if (threadId != null)
                    result += "@" + threadId;
            }

            return result;
        }

        /**
         * Uses the current thread's id when its name matches, which avoids a scan. Otherwise it
         * takes a snapshot of all live threads through Thread.getAllStackTraces and returns an id
         * only if exactly one has that name; zero or duplicate matches give null and no suffix.
         */
        private Long getThreadIdByName(@NotNull final String threadName) {
            Thread currentThread = Thread.currentThread();
            if (threadName.equals(currentThread.getName()))
                return Thread.currentThread().getId();

            List<Thread> threadsByName = Thread.getAllStackTraces().keySet().stream()
                    .filter(key -> threadName.equals(key.getName()))
                    .collect(Collectors.toList());

            if (threadsByName.size() == 1)
                return threadsByName.get(0).getId();

            return null;
        }
    }
}
