/*
 * Finds recent HotSpot crash logs (hs_err files) in the working and temporary directories and
 * reports them through the logger. logRecentCrashes lists the matching files in each directory,
 * takes their modification times from DumpFileInfo.readInfo and keeps those younger than
 * maxAgeDays. It then sorts them newest first and keeps at most limit of them. The older files are
 * logged by name, and the newest may be printed in full or shortened by abbreviateHeadAndTail,
 * depending on the format string. tryLogRecentCrashes wraps this so that no runtime failure
 * reaches the caller.
 */
package resto.utils.log4j;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class CrashLogUtil {
    
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The whole name must match, in any case, so both hs_err_pid1234.log and hs_err_1234.log
     * qualify.
     */
    private static final Pattern CRASH_LOG_PATTERN = Pattern.compile("hs_err_(pid)?[0-9]+[.]log", Pattern.CASE_INSENSITIVE);
    /**
     * Files last modified this many days ago or earlier are ignored.
     */
    private static int maxAgeDays = 30;
    /**
     * Maximum number of crash logs reported in total across both directories.
     */
    private static int limit = 10;
    /**
     * Лимит на размер лог-файла с крашом, после которого его читать не станем
     */
    private static long logTooLargeBytes = 8 * 1024 * 1024;
    /**
     * Не более линий из начала краш-лога берем
     */
    private static int linesHead = 30;
    /**
     * Не более линий из конца краш-лога берем
     */
    private static int linesTail = 30;
    
    private CrashLogUtil() {
        // no-op        
    }

    /**
     * Only RuntimeException is caught here; an Error still propagates.
     */
    public static void tryLogRecentCrashes(
            @NotNull String crashLogFormat
    ) {
        try {
            logRecentCrashes(crashLogFormat);
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Cannot list last JVM crash logs (startup-jvm-crash-log-format=%s)", crashLogFormat);
        }        
    }

    /**
     * Ищет недавние логи JVM-крашей (hs_err_pidNNNNN.log) в рабочем и временном каталогах,
     * пишет в лог их список и, в зависимости от формата (none, short, full),
     * содержимое последнего из них.
     */
    public static void logRecentCrashes(@NotNull String crashLogFormat) {
        String vmName = System.getProperty("java.vm.name");
        // This only warns; the search still runs on other VMs.
        if (!vmName.contains("HotSpot")) {
            LOG.warn.format("Will probably miss JVM crash logs: current VM is not supported: java.vm.name=%s", vmName);
        }
        long nowMillis = System.currentTimeMillis();
        long maxAgeMillis = Duration.ofDays(maxAgeDays).toMillis();
        List<DumpFileInfo> allLogFiles = new ArrayList<>();
        String[] tmpDirs = {
                System.getProperty("user.dir"),
                System.getProperty("java.io.tmpdir")
        };
        for (String dirString : tmpDirs) {
            // Пропускаем незаданные каталоги
            if (!StringUtils.isBlank(dirString)) {
                Path dir = new File(dirString).toPath();
                try (Stream<Path> listing = Files.list(dir)) {
                    // Names are filtered first, then modification times are read, then the age
                    // filter runs. A file whose date could not be read gets the epoch date and so
                    // is always dropped.
                    Collection<DumpFileInfo> dirLogFiles = listing
                            .filter(p -> CRASH_LOG_PATTERN.matcher(p.getFileName().toString()).matches())
                            .map(DumpFileInfo::readInfo)
                            .filter(d -> (nowMillis - d.lastModified.getTime()) < maxAgeMillis)
                            .collect(Collectors.toList());
                    allLogFiles.addAll(dirLogFiles);
                    if (dirLogFiles.isEmpty()) {
                        LOG.info.format("There are no recent JVM crash logs (hs_err_pidNNNNN.log) in: %s", dir);
                    } else {
                        LOG.warn.format("There are %2d recent JVM crash logs (hs_err_pidNNNNN.log) in: %s", dirLogFiles.size(), dir);
                    }
                } catch (IOException e) {
                    // A listing failure in one directory is logged, and the next directory is
                    // still searched.
                    LOG.warn.stacktrace(RestoException.wrap(e).format("Cannot list possible JVM crash logs in: %s", dir));
                }
            }
        }
        // Newest first, then cut to limit entries, so with limit 10 and 15 matching files the five
        // oldest are never mentioned.
        List<DumpFileInfo> lastCrashes = allLogFiles.stream()
                .sorted(DumpFileInfo.BY_LAST_MODIFIED_DESC)
                .limit(limit)
                .collect(Collectors.toList());
        if (lastCrashes.size() > 1) {
            // After the reverse, the list runs oldest first with the newest last, which is the
            // element shown below.
            Collections.reverse(lastCrashes);
            // All entries but the newest are logged, oldest first. With 3 files the first two
            // are logged; with 10 files the first nine are logged.
            lastCrashes.stream().limit(lastCrashes.size() - 1)
                    .forEach(d -> LOG.warn.format("Previous JVM crash log found: %tF %<tT %s", d.lastModified, d.file));
        }    
        if (!lastCrashes.isEmpty()) {
            DumpFileInfo d = lastCrashes.get(lastCrashes.size() - 1);
            try {
                long logSize = Files.size(d.file);
                // The size is checked before reading, so a log over the limit (8 MiB by default)
                // is never loaded into memory.
                if (logSize > logTooLargeBytes) {
                    LOG.warn.format("Last JVM crash log is too large (%d bytes): %tF %<tT %s", logSize, d.lastModified, d.file);
                    
                } else if (!crashLogFormat.contains("none")) {
                    
                    if (crashLogFormat.contains("short")) {
                        List<String> lines = FileUtils.readLines(d.file.toFile(), Charsets.UTF_8.name());
                        // The head stops before the first line starting with Registers, or after
                        // 29 lines. The tail holds what follows the last line starting with 0x,
                        // within the final 30 lines.
                        String headAndTail = abbreviateHeadAndTail(lines, linesHead, "Registers", linesTail, "0x");
                        LOG.warn.format("Last JVM crash log short:     %tF %<tT %s%n%s", d.lastModified, d.file, headAndTail);
                    } else if (crashLogFormat.contains("full")) {
                        List<String> lines = FileUtils.readLines(d.file.toFile(), Charsets.UTF_8.name());
                        LOG.warn.format("Last JVM crash log full:      %tF %<tT %s%n%s", d.lastModified, d.file, String.join(System.lineSeparator(), lines));
                    } else {
                        LOG.warn.format("Unknown format: startup-jvm-crash-log-format=%s", crashLogFormat);
                    }
                }
            } catch (IOException e) {
                LOG.warn.format(e, "Cannot read last JVM crash log: %tF %<tT %s", d.lastModified, d.file);
            } catch (RuntimeException e) {
                LOG.warn.format(e, "Cannot show last JVM crash log: %tF %<tT %s", d.lastModified, d.file);
            }
        }
    }

    /**
     * Берет линии из начала и конца и сцепляет все вместе через "...".
     *
     * @param lines источник линий в виде списка
     * @param headMaxLines ограничение числа линий для <code>head</code>
     * @param headStopBefore символы, перед которыми остановиться. Если линия начинается с них, на ней
     *                       <code>head</code> заканчивается. Если <code>null</code>, <code>head</code> пуст
     * @param tailMaxLines сколько линий не больше взять для <code>tail</code>
     * @param tailStopBefore символы, после которых начинаем <code>tail</code>. Если линия начинается с них,
     *                       <code>tail</code> берется со следующей линии. Если <code>null</code>, берем не больше
     *                       <code>tailMaxLines</code>
     * @return head+tail
     */
    @NotNull
    private static String abbreviateHeadAndTail(
            @NotNull List<String> lines,
            int headMaxLines,
            @Nullable String headStopBefore,
            int tailMaxLines,
            @Nullable String tailStopBefore
    ) {
        StringBuilder sb = new StringBuilder();
        ListIterator<String> i = lines.listIterator();
        while (i.hasNext()) {
            String line = i.next();
            // After next(), nextIndex is the current index plus one, so headMaxLines 30 admits
            // indices 0 to 28, which is 29 lines. The head also ends before a line starting with
            // headStopBefore, and a null stop string ends it at once.
            if (i.nextIndex() < headMaxLines && headStopBefore != null && !line.startsWith(headStopBefore)){
                sb.append(line).append(System.lineSeparator());
            } else {
                break;
            }
        }
        // The separator is always written, even when head and tail together cover the whole file.
        sb.append("...").append(System.lineSeparator());
        // The lowest index the tail may start from. For example, 100 lines with 30 gives 70; 20
        // lines gives 0.
        long minTailIndex = lines.size() < tailMaxLines
                ? 0
                : lines.size() - tailMaxLines;
        i = lines.listIterator(lines.size());
        while (i.hasPrevious()) {
            String line = i.previous();
            if (i.previousIndex() >= minTailIndex && tailStopBefore != null && !line.startsWith(tailStopBefore)) {
                continue;
            } else {
                // Пропускаем найденную линию и дописываем всё, что после нее
                line = i.next();
                while (i.hasNext()) {
                    sb.append(i.next()).append(System.lineSeparator());
                }
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Однородная тупая структура данных с информацией о JVM-логе
     */
    private static class DumpFileInfo {
        
        /**
         * Orders by modification time in milliseconds, newest first.
         */
        private static final Comparator<DumpFileInfo> BY_LAST_MODIFIED_DESC =
                Comparator.comparingLong((DumpFileInfo d) -> d.lastModified.getTime()).reversed();

        private Path file;
        private Date lastModified;
        
        public static DumpFileInfo readInfo(@NotNull Path path) {
            DumpFileInfo info = new DumpFileInfo();
            info.file = path;
            try {
                // Converting to a Date gives the millisecond value that the age filter and the
                // comparator read through getTime.
                info.lastModified = new Date(Files.getLastModifiedTime(path).toMillis());    
            } catch (IOException e) {
                // Если дату узнать не удалось, считаем файл очень старым
                info.lastModified = new Date(0);
                LOG.warn.format(e, "Cannot determine date of previous JVM crash log: %s", path);
            }
            return info;
        }
    }
}
