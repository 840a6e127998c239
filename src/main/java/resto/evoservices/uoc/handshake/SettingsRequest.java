/*
 * Holds the values sent in a settings request: server fingerprints, hashes of executed scripts and
 * of the change set, the password hash encode format with an optional hash of password hashes, and
 * whether users should be sent. The full constructor fills every field at once. The no-arg
 * constructor plus setters allow filling fields one at a time.
 */
package resto.evoservices.uoc.handshake;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.evoservices.uoc.ServerFingerPrintsDto;

public class SettingsRequest {
    private ServerFingerPrintsDto serverFingerPrints;
    private String executedScriptsHash;
    private String serverChangeSetHash;
    @NotNull
    private String passwordHashesEncodeFormat;
    /**
     * Nullable while the encode format is not, so a request can name a format without supplying
     * this hash.
     */
    @Nullable
    private String passwordHashesHash;
    /**
     * Defaults to false when the no-arg constructor is used.
     */
    private boolean sendUsers;

    /**
     * Leaves every field at its Java default: references are null and sendUsers is false.
     */
    public SettingsRequest() {
    }

    public SettingsRequest(@NotNull ServerFingerPrintsDto serverFingerPrints,
                           @NotNull String executedScriptsHash,
                           @NotNull String serverChangeSetHash,
                           @NotNull String passwordHashesEncodeFormat,
                           @Nullable String passwordHashesHash,
                           boolean sendUsers) {
        this.serverFingerPrints = serverFingerPrints;
        this.executedScriptsHash = executedScriptsHash;
        this.serverChangeSetHash = serverChangeSetHash;
        this.passwordHashesEncodeFormat = passwordHashesEncodeFormat;
        this.passwordHashesHash = passwordHashesHash;
        this.sendUsers = sendUsers;
    }

    public ServerFingerPrintsDto getServerFingerPrints() {
        return serverFingerPrints;
    }

    public void setServerFingerPrints(ServerFingerPrintsDto serverFingerPrints) {
        this.serverFingerPrints = serverFingerPrints;
    }

    public String getExecutedScriptsHash() {
        return executedScriptsHash;
    }

    public void setExecutedScriptsHash(String executedScriptsHash) {
        this.executedScriptsHash = executedScriptsHash;
    }

    public String getServerChangeSetHash() {
        return serverChangeSetHash;
    }

    public void setServerChangeSetHash(String serverChangeSetHash) {
        this.serverChangeSetHash = serverChangeSetHash;
    }

    @NotNull
    public String getPasswordHashesEncodeFormat() {
        return passwordHashesEncodeFormat;
    }

    public void setPasswordHashesEncodeFormat(@NotNull String passwordHashesEncodeFormat) {
        this.passwordHashesEncodeFormat = passwordHashesEncodeFormat;
    }

    @Nullable
    public String getPasswordHashesHash() {
        return passwordHashesHash;
    }

    public void setPasswordHashesHash(@Nullable String passwordHashesHash) {
        this.passwordHashesHash = passwordHashesHash;
    }

    public boolean isSendUsers() {
        return sendUsers;
    }

    public void setSendUsers(boolean sendUsers) {
        this.sendUsers = sendUsers;
    }

    @Override
    public String toString() {
        // Concatenates every field, so a null field prints as the text null, and
        // serverFingerPrints appears through its own toString.
        return "SettingsRequest{" +
                "serverFingerPrints=" + serverFingerPrints +
                ", executedScriptsHash=" + executedScriptsHash +
                ", serverChangeSetHash=" + serverChangeSetHash +
                ", passwordHashesEncodeFormat=" + passwordHashesEncodeFormat +
                ", passwordHashesHash=" + passwordHashesHash +
                ", sendUsers=" + sendUsers +
                '}';
    }
}
