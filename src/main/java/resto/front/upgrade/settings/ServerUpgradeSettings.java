/*
 * Persisted, cached upgrade configuration: an optional target version, an optional date window,
 * the files to download, a download time interval, a duration and quorum thresholds. Every setter
 * puts its assignment between updating() and update() from PersistedEntity. validate() adds
 * problems to a ValidationInfo and does not throw, so one call can report several at once.
 * isTargetVersionMatches tells callers whether a running version is the one these settings target.
 */
package resto.front.upgrade.settings;

import java.time.LocalDateTime;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.server.VersionPart;
import resto.utils.time.LocalTimeInterval;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(
        loader = PersistedEntityLoader.class
)
public class ServerUpgradeSettings extends PersistedEntity implements Validatable {
    /**
     * Kept as a long-description string and parsed on every call to isTargetVersionMatches; null
     * means any version matches.
     */
    @Updatable
    @Nullable
    private String targetVersion;

    /**
     * Forms a half-open window [dateTimeFrom, dateTimeTo) with dateTimeTo; validate requires both
     * bounds to be set or both to be null.
     */
    @Updatable
    @Nullable
    private LocalDateTime dateTimeFrom;

    @Updatable
    @Nullable
    private LocalDateTime dateTimeTo;

    /**
     * A plain int that is 0 until set; validate does not check its range.
     */
    @Updatable
    private int expectedServerUpgradeDurationSeconds;

    @Updatable
    @Nullable
    private LocalTimeInterval downloadInterval;

    /**
     * Starts as an empty batch, so getDownloads does not return null on a newly built entity.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private FileDownloadBatch downloads = new FileDownloadBatch();

    /**
     * A percentage; validate requires it to be within 0..100 inclusive.
     */
    @Updatable
    private int quorumPercentCommon;

    @Updatable
    private int quorumIgnoreOfflineDays;

    @Updatable
    private int quorumRequireOnlineSeconds;

    @ConstructorWithoutArgs
    protected ServerUpgradeSettings() {
    }

    public ServerUpgradeSettings(Guid id) {
        super(id);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // The XOR is true when exactly one bound is null. For example, from set and to null is an
        // error, while both null passes as "no window".
        if (dateTimeFrom == null ^ dateTimeTo == null) {
            info.error(String.format("Interval [dateTimeFrom, dateTimeTo) must be finite or null: [%s, %s)", dateTimeFrom, dateTimeTo));
        }

        // Equal bounds pass here because isAfter is strict, which gives an empty half-open window.
        if (dateTimeFrom != null && dateTimeTo != null && dateTimeFrom.isAfter(dateTimeTo)) {
            info.error(String.format("dateTimeFrom must be before dateTimeTo: [%s, %s)", dateTimeFrom, dateTimeTo));
        }

        if (quorumPercentCommon < 0 || quorumPercentCommon > 100) {
            info.error(String.format("quorumPercentCommon must be in range [0..100]: %d", quorumPercentCommon));
        }
    }

    public boolean isTargetVersionMatches(@org.jetbrains.annotations.NotNull Version version) {
        // With no target set, every version is accepted.
        if (targetVersion == null) {
            return true;
        }

        // First checks for a match down to the build timestamp. Failing that, a target with build
        // time 0 still matches a version with the same revision, even when that version has a
        // nonzero build time.
        final Version theTargetVersion = Version.fromLongDescription(targetVersion);

        //  if we have deployed build, then build time should match
        //  if we are running on developer machine (without build), then build time would be 0,
        //  so fall back to comparison by revision

        return theTargetVersion.compareTo(version, VersionPart.TIMESTAMP) == 0
                || (theTargetVersion.getBuildTimeMillis() == 0 && theTargetVersion.compareTo(version, VersionPart.REVISION) == 0);
    }

    @Nullable
    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(@Nullable String targetVersion) {
        // Every setter follows the same order: updating(), then the assignment, then update(). A
        // new setter should keep this order so the change passes through PersistedEntity's
        // handling.
        updating();
        this.targetVersion = targetVersion;
        update();
    }

    @Nullable
    public LocalDateTime getDateTimeFrom() {
        return dateTimeFrom;
    }

    public void setDateTimeFrom(@Nullable LocalDateTime dateTimeFrom) {
        updating();
        this.dateTimeFrom = dateTimeFrom;
        update();
    }

    @Nullable
    public LocalDateTime getDateTimeTo() {
        return dateTimeTo;
    }

    public void setDateTimeTo(@Nullable LocalDateTime dateTimeTo) {
        updating();
        this.dateTimeTo = dateTimeTo;
        update();
    }

    public int getExpectedServerUpgradeDurationSeconds() {
        return expectedServerUpgradeDurationSeconds;
    }

    public void setExpectedServerUpgradeDurationSeconds(int expectedServerUpgradeDurationSeconds) {
        updating();
        this.expectedServerUpgradeDurationSeconds = expectedServerUpgradeDurationSeconds;
        update();
    }

    @Nullable
    public LocalTimeInterval getDownloadInterval() {
        return downloadInterval;
    }

    public void setDownloadInterval(@Nullable LocalTimeInterval downloadInterval) {
        updating();
        this.downloadInterval = downloadInterval;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public FileDownloadBatch getDownloads() {
        return downloads;
    }

    /**
     * Replaces the whole batch. Editing the list returned by getDownloads().getFiles() changes the
     * entity without updating() or update() being called.
     */
    public void setDownloads(@org.jetbrains.annotations.NotNull FileDownloadBatch downloads) {
        updating();
        this.downloads = downloads;
        update();
    }

    public int getQuorumPercentCommon() {
        return quorumPercentCommon;
    }

    public void setQuorumPercentCommon(int quorumPercentCommon) {
        updating();
        this.quorumPercentCommon = quorumPercentCommon;
        update();
    }

    public int getQuorumIgnoreOfflineDays() {
        return quorumIgnoreOfflineDays;
    }

    public void setQuorumIgnoreOfflineDays(int quorumIgnoreOfflineDays) {
        updating();
        this.quorumIgnoreOfflineDays = quorumIgnoreOfflineDays;
        update();
    }

    public int getQuorumRequireOnlineSeconds() {
        return quorumRequireOnlineSeconds;
    }

    public void setQuorumRequireOnlineSeconds(int quorumRequireOnlineSeconds) {
        updating();
        this.quorumRequireOnlineSeconds = quorumRequireOnlineSeconds;
        update();
    }

    @Override
    protected String toStringOverride() {
        // The duration, download interval and quorum fields are not part of this text.
        return String.format(
                "%s {targetVersion=%s, dateTime=%s..%s, %s}",
                super.toStringOverride(),
                targetVersion,
                dateTimeFrom, dateTimeTo,
                downloads
        );
    }
}
