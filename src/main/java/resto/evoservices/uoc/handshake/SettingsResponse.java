/*
 * Holds the reply to a settings request: the last revision, an optional update period in minutes,
 * an optional web address, flags for whether entities, executed scripts or password hashes are
 * needed, and an optional map of password hashes. Only lastRevision and the period can be given to
 * a constructor; everything else is filled through setters.
 */
package resto.evoservices.uoc.handshake;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SettingsResponse {
    /**
     * Defaults to 0 when the no-arg constructor is used.
     */
    private long lastRevision;
    private boolean needSendEntities;
    /**
     * Null means no period was given, and the boxed Integer keeps that distinct from a period of
     * zero.
     */
    @Nullable
    private Integer sendUpdatesPeriodInMinutes;
    @Nullable
    private String iikowebAddress;
    private boolean needExecutedScripts;
    private boolean needPasswordHashes;
    @Nullable
    private Map<String, String> passwordHashes;

    public SettingsResponse() {
    }

    /**
     * Sets only lastRevision and the period, so the three need flags stay false and the address
     * and hash map stay null.
     */
    public SettingsResponse(long lastRevision,
                            @Nullable Integer sendUpdatesPeriodInMinutes) {
        this.lastRevision = lastRevision;
        this.sendUpdatesPeriodInMinutes = sendUpdatesPeriodInMinutes;
    }

    public long getLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(long lastRevision) {
        this.lastRevision = lastRevision;
    }

    public boolean isNeedSendEntities() {
        return needSendEntities;
    }

    public void setNeedSendEntities(boolean needSendEntities) {
        this.needSendEntities = needSendEntities;
    }

    @Nullable
    public Integer getSendUpdatesPeriodInMinutes() {
        return sendUpdatesPeriodInMinutes;
    }

    public void setSendUpdatesPeriodInMinutes(@Nullable Integer sendUpdatesPeriodInMinutes) {
        this.sendUpdatesPeriodInMinutes = sendUpdatesPeriodInMinutes;
    }

    @Nullable
    public String getIikoWebAddress() {
        return iikowebAddress;
    }

    public void setIikoWebAddress(@Nullable String iikoWebAddress) {
        this.iikowebAddress = iikoWebAddress;
    }

    public boolean isNeedExecutedScripts() {
        return needExecutedScripts;
    }

    public void setNeedExecutedScripts(boolean needExecutedScripts) {
        this.needExecutedScripts = needExecutedScripts;
    }

    public boolean isNeedPasswordHashes() {
        return needPasswordHashes;
    }

    public void setNeedPasswordHashes(boolean needPasswordHashes) {
        this.needPasswordHashes = needPasswordHashes;
    }

    @Nullable
    public Map<String, String> getPasswordHashes() {
        return passwordHashes;
    }

    public void setPasswordHashes(@Nullable Map<String, String> passwordHashes) {
        // The map is stored by reference, not copied, so changes made to the caller's map are
        // visible through getPasswordHashes.
        this.passwordHashes = passwordHashes;
    }
}
