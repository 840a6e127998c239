/*
 * Static helpers around log4j logging. The stream helpers log a capped prefix of an input stream
 * without consuming it: they read it into a pushback buffer and unread it, and the caller keeps
 * reading from the returned stream. Other helpers gather every appender reachable from the current
 * loggers, and pass a plain or zipped log file to a processor through a line-counting reader. The
 * remaining helpers find the class that called into a caller of this class, using a security
 * manager's class context, and format elapsed nanoTime spans.
 */
package resto.utils.log4j;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;
import resto.utils.Pair;

public class LoggingUtils {

    /**
     * This caps both the bytes logged from a stream and the size of the pushback buffer that must
     * hold them when they are unread.
     */
    public static final int MAX_LOG_RECORD_SIZE = 10 * 1024;

    private static final String FQCN = LoggingUtils.class.getName();
    private static final ClassContextSecurityManager SECURITY_MANAGER;

    static {
        // Building a SecurityManager subclass may be refused with SecurityException; wrapping it
        // makes class initialisation fail instead of leaving the field unset.
        try {
            SECURITY_MANAGER = new ClassContextSecurityManager();
        } catch (SecurityException e) {
            throw new RuntimeException("Cannot instantiate custom security manager for RestoLogger.getLogger()", e);
        }
    }

    private LoggingUtils() {}

    /**
     * The message is a MessageFormat pattern where {0} receives the prefix, so single quotes in it
     * are treated as quoting.
     */
    public static InputStream limitedLog(RestoLogger log, Level severity, String message, InputStream in) throws IOException {
        if (log.isEnabledFor(severity)) {
            // The pushback capacity equals the read limit, so unreading everything that was read
            // always fits.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(in, MAX_LOG_RECORD_SIZE);
            // The prefix is decoded as UTF-8, so a multi-byte character cut at the 10 KiB boundary
            // decodes to a replacement character.
            String content = limitedInputStreamRead(pushbackInputStream, MAX_LOG_RECORD_SIZE);
            log.log(severity, MessageFormat.format(message, content));
            in = pushbackInputStream;
        }
        // When the level is disabled, the original stream comes back untouched; otherwise callers
        // must read from the returned wrapper, since the original has been advanced.
        return in;
    }

    public static InputStream limitedDebug(RestoLogger log, String message, InputStream in) throws IOException {
        return limitedLog(log, Level.DEBUG, message, in);
    }

    public static @NotNull String limitedInputStreamRead(PushbackInputStream pushbackInputStream, int limit) throws IOException {
        Pair<byte[], Integer> pair = limitedInputStreamReadToArray(pushbackInputStream, limit);
        return new String(pair.getFirstStrict(), 0, pair.getSecondStrict(), StandardCharsets.UTF_8);
    }

    /**
     * Reads until the buffer is full or the stream stops, then pushes all bytes back. The pushback
     * capacity must be at least bytesRead or unread throws. The array keeps its full limit length,
     * and only the first bytesRead entries are meaningful.
     */
    public static @NotNull Pair<byte[], Integer> limitedInputStreamReadToArray(@NotNull PushbackInputStream pushbackInputStream, int limit) throws IOException {
        byte[] buf = new byte[limit];
        int bytesRead = 0;
        while (bytesRead < buf.length) {
            int len = pushbackInputStream.read(buf, bytesRead, buf.length - bytesRead);
            // Ends on end of stream (-1) and also on a zero-length read, so an empty stream yields
            // a count of 0.
            if (len <= 0) break;
            bytesRead += len;
        }
        pushbackInputStream.unread(buf, 0, bytesRead);
        return Pair.create(buf, bytesRead);
    }

    /**
     * An identity set drops appenders attached to several loggers while the list keeps first-seen
     * order, with the root logger's appenders first.
     */
    public static @NotNull List<Appender> getCurrentAppendersAll() {
        List<Logger> activeLoggers = Lists.newArrayList();
        activeLoggers.add(Logger.getRootLogger());
        activeLoggers.addAll(Collections.list(Logger.getRootLogger().getLoggerRepository().getCurrentLoggers()));

        List<Appender> result = Lists.newArrayList();
        Set<Appender> appenderSet = Sets.newIdentityHashSet();

        for (Logger logger : activeLoggers) {
            Enumeration<Appender> appendersEnum = logger.getAllAppenders();
            while (appendersEnum.hasMoreElements()) {
                Appender appender = appendersEnum.nextElement();
                if (appenderSet.add(appender)) {
                    result.add(appender);
                }
            }
        }

        return result;
    }

    public static <TResult> List<TResult> processLogFileContent(@NotNull File file, @NotNull LogFileProcessor<TResult> logFileProcessor) throws IOException {
        List<TResult> result = new ArrayList<>();
        // The extension check ignores case, so "LOGS.ZIP" also counts, and the last four
        // characters are cut off for the base name.
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // For ZIP files, the last processor argument is a file named after each ZIP entry
            String zipFileName = StringUtils.substring(file.getName(), 0, -".zip".length());
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
                 Reader stream = new InputStreamReader(zipInputStream, StandardCharsets.UTF_8);
                 LineNumberReader counter = new LineNumberReader(stream)
            ) {
                for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                    String fileName;
                    // For example, logs.zip with an entry named "logs" gives output file "logs",
                    // and an entry "a/b.log" gives "logs.zip.a.b.log", both in the zip's
                    // directory.
                    if (zipFileName.equals(zipEntry.getName())) {
                        fileName = zipFileName;
                    } else {
                        fileName = file.getName() + "." + zipEntry.getName().replace('/', '.');
                    }
                    // Entries are read in sequence through one reader chain, so the processor sees
                    // only the current entry's data; its line count is not reset between entries,
                    // and an empty archive returns an empty list.
                    result.add(logFileProcessor.process(counter, file, new File(file.getParentFile(), fileName)));
                }
            }
        } else {
            try (InputStream inputStream = new FileInputStream(file);
                 Reader stream = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 LineNumberReader counter = new LineNumberReader(stream)
            ) {
                // A plain file yields exactly one result, with the input file also given as the
                // output file.
                result.add(logFileProcessor.process(counter, file, file));
            }
        }

        return result;
    }

    public interface LogFileProcessor<TResult> {
        @NotNull
        TResult process(@NotNull LineNumberReader lineNumberReader, @NotNull File inputFile, @NotNull File outputFile) throws IOException;
    }

    /**
     * The override only exposes the protected class context to the enclosing class; this instance
     * is never installed as the system security manager.
     */
    private static final class ClassContextSecurityManager extends SecurityManager {

        @Override
        protected Class<?>[] getClassContext() {
            return super.getClassContext();
        }

    }

    public static @NotNull Class<?> getCallingClass() {
        // Skip this class and its direct caller; the class after them is the one wanted
        Class<?>[] trace = SECURITY_MANAGER.getClassContext();
        int i = 0;
        while (i < trace.length && !FQCN.equals(trace[i].getName())) {
            i++;
        }
        // Throws when no frame of this class exists, or when fewer than two frames follow it.
        if (i >= trace.length || i + 2 >= trace.length) {
            throw new IllegalStateException(String.format("Failed to find %s or its caller in the stack; this should not happen", FQCN));
        }
        // trace[i] is the first frame of this class, trace[i + 1] is whoever called into it, and
        // trace[i + 2] is that caller's caller.
        return trace[i + 2];
    }

    /**
     * The argument must come from System.nanoTime; formatDurationHMS renders "HH:mm:ss.SSS", so
     * 90,500 ms becomes "00:01:30.500".
     */
    public static @NotNull String formatElapsedString(long startTimeNanos) {
        long endTime = System.nanoTime();
        long elapsedMs = (endTime - startTimeNanos) / DateUtils.NANOS_PER_MILLI;
        return String.format("%s", DurationFormatUtils.formatDurationHMS(elapsedMs));
    }
}
