/*
 * Writes thread dumps to a logger, with memory, pool and GC statistics first and then one line per
 * thread. Each thread line holds group, name, id, state flags, a guessed activity tag, optional
 * lock wait details and the stack trace flattened to one string. Stack traces listed in a
 * classpath resource are treated as idle and replaced by a short hash, so quiet threads take
 * little space. That idle set is shared static state: it is loaded lazily when empty, cleared by
 * scheduleConfigReload, and printed with its hashes once per day so that the hashes in dumps can
 * be matched to full traces.
 */
package resto.utils.threaddump;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class ThreadDumpUtils implements ThreadDumper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String DUMP_DELIMITER = "=============================================================================================";

    /**
     * One-line stack traces read from the resource; replaced whole rather than mutated, so readers
     * on other threads see either the old or the new set.
     */
    @NotNull
    private static volatile Set<String> idleStackTraces = new LinkedHashSet<>();
    /**
     * Day the idle set was last printed; logThreadDump prints it again when the day changes.
     */
    @NotNull
    private static volatile LocalDate idleStackTracesLogged = LocalDate.now();

    /**
     * Emptying the set is enough: the next logThreadDump sees it empty and rereads the resource.
     */
    public static void scheduleConfigReload() {
        idleStackTraces = new LinkedHashSet<>();
    }

    @Deprecated
    public static void logThreadDump(RestoLogger logger, Level level, boolean showLocks, String reason) {
        // Delegates with OS stats turned off.
        logThreadDump(logger, level, showLocks, false, reason);
    }

    /**
     * Does nothing unless the level is enabled; otherwise ensures the idle set is loaded, prints
     * it when due, logs memory statistics and then the sorted thread lines prefixed "(i/n)", for
     * example "(001/042)".
     */
    public static void logThreadDump(RestoLogger logger, Level level, boolean showLocks, boolean showOsStats,
                                     String reason) {
        if (logger.isEnabledFor(level)) {

            // An empty set also results when the resource is missing or has only blank and comment
            // lines, so in that case the load is retried on every dump.
            if (idleStackTraces.isEmpty()) {
                tryReloadConfig(logger, level);
            }

            LocalDate today = LocalDate.now();
            // A reload that changed the set has already printed it and set today's date, so this
            // check then skips a second print.
            if (!idleStackTracesLogged.equals(today)) {
                logConfig(level);
                idleStackTracesLogged = today;
            }

            logger.log(level, MemoryStatsUtils.getMemoryStats(reason));
            for(String line : MemoryStatsUtils.getMemoryPoolStatsList(showOsStats, reason)) {
                logger.log(level, line);
            }
            for(String line : MemoryStatsUtils.getGcStatsList(reason)) {
                logger.log(level, line);
            }

            // The snapshot is taken once, so every line comes from the same moment.
            Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
            List<String> threadDumpMessages = ThreadDumpUtils.formatThreadDump(allThreads, showLocks);
            for (int i = 0; i < threadDumpMessages.size(); i++) {
                logger.log(level, String.format("(%03d/%03d): %s", i + 1, threadDumpMessages.size(),
                        threadDumpMessages.get(i)));
            }
        }
    }


    /**
     * Reads the idle list from the classpath, dropping blank lines and lines starting with "#";
     * the set is swapped in and printed only when it differs from the current one.
     */
    private static void tryReloadConfig(RestoLogger logger, Level level) {
        String fileName = "/thread-dump-idle-stacktraces.txt";

        try (InputStream is = ThreadDumpUtils.class.getResourceAsStream(fileName)) {
            // A missing resource throws here and is handled by the catch below, leaving the set
            // unchanged.
            Objects.requireNonNull(is, () -> "Resource not found: " + fileName);

            Set<String> newStackTraces = new LinkedHashSet<>(IOUtils.readLines(is, StandardCharsets.UTF_8));
            newStackTraces.removeIf(s -> StringUtils.isBlank(s) || s.startsWith("#"));

            if (!newStackTraces.equals(idleStackTraces)) {
                // only log when new config is different from old one
                idleStackTraces = newStackTraces;
                idleStackTracesLogged = LocalDate.now();
                logConfig(level);
            }

        } catch (IOException | RuntimeException e) {
            // Log caught exception instead if loading failed
            logger.info.stacktrace(e);
        }

    }

    /**
     * Prints the count and then every idle trace with its hash, under a fresh request token that
     * is put back afterwards.
     */
    private static void logConfig(Level level) {
        String oldRequestId = MdcUtils.getRequestToken();
        try {
            MdcUtils.putRequestToken();

            int size = idleStackTraces.size();
            LOG.log(level, String.format("Following thread stacktraces considered idle and will be shortened "
                    + "if encountered (default config: RestoApp.jar/thread-dump-idle-stacktraces.txt): %d total",
                    size));

            int i = 0;
            for (String stacktrace : idleStackTraces) {
                i++;
                LOG.log(level, String.format("(%03d/%03d): idle(%s):%s", i, size,
                        formatHashCodeForThreadDump(stacktrace), stacktrace));
            }
        } finally {
            // Runs even when logging fails, so the caller's request token is always restored.
            MdcUtils.putRequestToken(oldRequestId, false);
        }
    }


    /**
     * Returns one formatted line per thread, sorted; lock details are gathered only when showLocks
     * is set, because that needs an extra ThreadMXBean query.
     */
    public static List<String> formatThreadDump(Map<Thread, StackTraceElement[]> threads, boolean showLocks) {
        Map<Long, ThreadInfo> threadInfos = new TreeMap<>();

        // This code will allow to show blocked locks.
        if (showLocks) {
            long[] threadIds = threads.keySet().stream().mapToLong(Thread::getId).toArray();

            // Get thread info, and lock info for all threads
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // Asks for locked monitors and synchronizers as well; the array may hold null for
            // threads that ended after the snapshot.
            ThreadInfo[] threadInfosArray = bean.getThreadInfo(threadIds, true, true);

            for (ThreadInfo threadInfo : threadInfosArray) {
                if (threadInfo != null) {
                    threadInfos.put(threadInfo.getThreadId(), threadInfo);
                }
            }
        }


        List<String> threadDumpMessages = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
            Thread thread = threadEntry.getKey();
            ThreadGroup threadGroup = thread.getThreadGroup();
            // Keyed by thread id; null whenever locks are off or the bean had no info for the
            // thread.
            ThreadInfo threadInfo = threadInfos.get(thread.getId());

            String threadNameId = String.format("[%s:%s] #%d:", (threadGroup == null ? null : threadGroup.getName()),
                    thread.getName(),
                    thread.getId());
            String threadState = String.format("%s:%s%s%s", thread.getState().name(),
                    thread.isInterrupted() ? "I" : ".",
                    thread.isDaemon() ? "D" : ".",
                    thread.isAlive() ? "A" : ".");


            String threadLocks;
            // "(-)" means locks not requested, "(?)" means no info, "(null)" means not waiting on
            // a lock, "(idle)" means waiting on a lock with no owner; otherwise the owner and the
            // lock's class and identity hash are shown.
            if (!showLocks) {
                threadLocks = "(-)";
            } else if (threadInfo == null) {
                threadLocks = "(?)";
            } else if (threadInfo.getLockInfo() == null) {
                threadLocks = "(null)";
            } else if (threadInfo.getLockOwnerId() < 0) {
                threadLocks = "(idle)";
            } else {
                LockInfo lockInfo = threadInfo.getLockInfo();
                threadLocks = String.format("(waiting for [%s] #%d to release lock on %s@%s)",
                        threadInfo.getLockOwnerName(),
                        threadInfo.getLockOwnerId(),
                        lockInfo.getClassName(),
                        Integer.toHexString(lockInfo.getIdentityHashCode()));
            }


            StackTraceElement[] stackTraceElements = threadEntry.getValue();
            String stackTraceOneLine = RestoException.formatStackTraceElements("", stackTraceElements);

            // The hash is computed from the same string that logConfig hashes, so a dump entry can
            // be matched to its listed idle trace.
            String stackTraceOrHash = idleStackTraces.contains(stackTraceOneLine) ? String.format("idle(%s)",
                    formatHashCodeForThreadDump(stackTraceOneLine)) : stackTraceOneLine;

            String guessedState = guessThreadState(stackTraceOneLine);

            threadDumpMessages.add(String.format("%-42s %17s [%6s]%s %s", threadNameId,
                    threadState,
                    guessedState,
                    threadLocks,
                    stackTraceOrHash));
        }
        // Lines start with "[group:name]", so sorting groups threads by group and then by name.
        threadDumpMessages.sort(Comparator.naturalOrder());
        return threadDumpMessages;
    }

    /**
     * Matches only an exact one-line trace from the idle set, with no prefix or partial match.
     */
    public static boolean isIdleStackTrace(@NotNull StackTraceElement[] stackTraceElements) {
        return idleStackTraces.contains(RestoException.formatStackTraceElements("", stackTraceElements));
    }

    /**
     * Checks the substrings in order and returns the first tag that matches, or an empty string,
     * so a trace holding both execNow and FileInputStream.read gets "Twre".
     */
    @NotNull
    public static String guessThreadState(String line) {
        if (line.contains("resto.core.SingleThreadedRestoExecutor.execNow(")) {
            return "Twre";
        } else if (line.contains("resto.db.EntitiesFlushTimer.waitUntilRevisionFlushed(")) {
            return "Twf";
        } else if (line.contains("java.io.FileInputStream.read(") || line.contains("java.io.BufferedInputStream.read" +
                "(")) {
            return "Tio*";
        } else if (line.contains("resto.utils.Timeout.waitOn(")) {
            return "Tpoll*";
        }

        return "";
    }

    @NotNull
    public static String formatHashCodeForThreadDump(@NotNull StackTraceElement[] stackTraceElements) {
        return formatHashCodeForThreadDump(RestoException.formatStackTraceElements("", stackTraceElements));
    }

    public static String formatHashCodeForThreadDump(@NotNull String stackTraceOneLine) {
        // Eight hex digits of String.hashCode; a negative hash prints as its two's complement, for
        // example -1 as "ffffffff".
        return String.format("%08x", stackTraceOneLine.hashCode());
    }
}
