/*
 * Cafe-wide settings of the quality certificate printed with outgoing goods: how many copies to
 * print, the next certificate number, who issues it and the storage conditions stated on it.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class ReportOfQualitySettings {

    private int copiesCount;
    @NotNull
    private String certificateNumber;
    @NotNull
    private String issuedBy;
    @NotNull
    private String storageConditions;

    @ConstructorWithoutArgs
    protected ReportOfQualitySettings() {
        this(1, "1", "", "");
    }

    public ReportOfQualitySettings(int copiesCount, @NotNull String certificateNumber, @NotNull String issuedBy,
                                   @NotNull String storageConditions) {
        this.copiesCount = copiesCount;
        this.certificateNumber = certificateNumber;
        this.issuedBy = issuedBy;
        this.storageConditions = storageConditions;
    }

    public int getCopiesCount() {
        return copiesCount;
    }

    @NotNull
    public String getCertificateNumber() {
        return certificateNumber;
    }

    @NotNull
    public String getIssuedBy() {
        return issuedBy;
    }

    @NotNull
    public String getStorageConditions() {
        return storageConditions;
    }
}
