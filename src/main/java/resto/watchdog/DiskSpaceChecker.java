/*
 * Reports how much free space is left on the partition that holds a data directory, as one of the
 * watchdog checks. Both constructors store the directory and two thresholds in megabytes.
 * performCheck then reads the free space and the partition name through FileUtil, picks FATAL,
 * WARNING or success, and joins localized messages into one CheckResult. A null directory turns
 * every check into a success.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Checks free disk space on the partition with the data directory
 */
public class DiskSpaceChecker extends AbstractWatchDogChecker {

    public static final RestoLogger LOG = RestoLogger.getLogger(DiskSpaceChecker.class);

    /**
     * Directory to be tested (usually with database files)
     */
    private File dataPath;

    /**
     * If free disk space on the data partition is less than this value (in MB) a warning message will be added to problem list
     */
    private int recommendedSpaceMb;

    /**
     * If free disk space on the data partition is less than this value (in MB) the fatal message will be added to problem list
     */
    private int minimalSpaceMb;

    /**
     * Resolves the configured database data path to an absolute File. When the property is null,
     * the checker gets a null path and stays disabled.
     */
    public DiskSpaceChecker(@NotNull final RestoProperties restoProperties, boolean canRunWhileStarting) {
        this(restoProperties.getDbdataPath() != null
                        ? new File(restoProperties.getDbdataPath()).getAbsoluteFile()
                        : null,
                restoProperties.getWarningDiskSpaceMb(),
                restoProperties.getFatalDiskSpaceMb(),
                canRunWhileStarting);
    }

    public DiskSpaceChecker(File dataPath,
                            int recommendedSpaceMb,
                            int minimalSpaceMb,
                            boolean canRunWhileStarting) {
        this.dataPath = dataPath;
        this.recommendedSpaceMb = recommendedSpaceMb;
        this.minimalSpaceMb = minimalSpaceMb;
        this.canRunWhileStarting = canRunWhileStarting;
        // This is logged once here because performCheck returns success for a null path without
        // logging anything.
        if (dataPath == null) {
            LOG.info("dataPath is null, disk space checking is disabled");
        }
    }

    public File getDataPath() {
        return dataPath;
    }

    public void setDataPath(File dataPath) {
        this.dataPath = dataPath;
    }

    public int getRecommendedSpaceMb() {
        return recommendedSpaceMb;
    }

    public void setRecommendedSpaceMb(int recommendedSpaceMb) {
        this.recommendedSpaceMb = recommendedSpaceMb;
    }

    public int getMinimalSpaceMb() {
        return minimalSpaceMb;
    }

    public void setMinimalSpaceMb(int minimalSpaceMb) {
        this.minimalSpaceMb = minimalSpaceMb;
    }

    @Override
    public CheckResult performCheck() {
        if (dataPath == null) {
            return CheckResult.SUCCESS;
        }
        List<String> messages = new ArrayList<>();
        long freeSpaceMb = FileUtil.getFreeSpaceMb(dataPath);
        String rootPartitionName = FileUtil.getRootPartitionName(dataPath);
        final ProblemSeverity severity;
        // The fatal test runs first, so a value below both limits reports only FATAL. A limit of
        // zero or below turns its test off. Example: with minimal 500 and recommended 2000, free
        // 300 gives FATAL, free 1200 gives WARNING, and free 2000 gives success because the
        // comparison is strict.
        if (minimalSpaceMb > 0 && freeSpaceMb < minimalSpaceMb) {
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_NO_SPACE, rootPartitionName));
            severity = ProblemSeverity.FATAL;
        } else if (recommendedSpaceMb > 0 && freeSpaceMb < recommendedSpaceMb) {
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_LOW_SPACE));
            // The warning text also quotes the fatal limit, minimalSpaceMb, even when that limit
            // is zero and so turned off.
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_MINIMAL_SPACE, minimalSpaceMb));
            severity = ProblemSeverity.WARNING;
        } else {
            return CheckResult.SUCCESS;
        }
        // Warning or fatal - display additional disk general info
        messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_FREE_SPACE,
                rootPartitionName, freeSpaceMb, recommendedSpaceMb));
        // Messages are joined with single spaces, so the free-space summary always comes last,
        // after the lines for the chosen severity.
        return new CheckResult(severity, Joiner.on(" ").join(messages));
    }

}
