/*
 * Outcomes of a replication check, each paired with a legacy text name.
 */
package resto.replication.check;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public enum CheckReplicationStatus {
    REQUIRED("required"),
    /**
     * Shares the legacy name "required" with REQUIRED, so the legacy name alone does not tell the
     * two apart.
     */
    SCHEDULED("required"),
    ALLOWED("true"),
    DENIED("false");

    @NotNull
    private final String legacyName;

    CheckReplicationStatus(@NotNull String legacyName) {
        this.legacyName = legacyName;
    }

    @NotNull
    public String getLegacyName() {
        return legacyName;
    }
}
