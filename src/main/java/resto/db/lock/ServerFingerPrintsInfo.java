/*
 * Immutable embeddable record of what identifies a server: crm id, hardware id, database id and
 * installation path. newInfoRuntime reads all four from the running server. newInfoWithoutDb reads
 * the same sources except the database id, which stays null, and loadedInfo rebuilds a value from
 * stored fields. Every field is final and has no setter, so a value never changes after it is
 * built.
 */
package resto.db.lock;

import javax.persistence.Embeddable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;

@Embeddable
@DataClass
public class ServerFingerPrintsInfo {

    @Nullable
    private final String crmId;

    @Nullable
    private final String hwId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid dbId;

    @Nullable
    private final String installationPath;

    /**
     * Sets every field to null, giving the empty fingerprint that DBLock's shorter constructors
     * start from.
     */
    @ConstructorWithoutArgs
    protected ServerFingerPrintsInfo() {
        crmId = null;
        hwId = null;
        dbId = null;
        installationPath = null;
    }

    private ServerFingerPrintsInfo(
            @Nullable String crmId,
            @Nullable String hwId,
            @Nullable Guid dbId,
            @Nullable String installationPath) {

        this.crmId = crmId;
        this.hwId = hwId;
        this.dbId = dbId;
        this.installationPath = installationPath;
    }

    @NotNull
    public static ServerFingerPrintsInfo newInfoRuntime() {
        // A null crm id becomes an empty string here, while the hardware id is not trimmed, so a
        // hardware id of three spaces is kept as is.
        String crmId = StringUtils.defaultString(LicenseService.processAndGetCrmIdOfCurrentDepartment(), "");
        String hwId = LicenseService.getCurrentLicenseHwId();
        // Chains calls on the returned server instance and its node without checks, so a null at
        // either step throws NullPointerException.
        Guid dbId = ServerInstance.getCurrentUnsafe().getCurrentNode().getInstallationId();
        String rsPath = RestoServiceLocator.get(RestoEnvironment.class).getRestoServerHome();
        return new ServerFingerPrintsInfo(crmId, hwId, dbId, rsPath);
    }

    @NotNull
    public static ServerFingerPrintsInfo newInfoWithoutDb() {
        // Unlike newInfoRuntime, the crm id comes from getLicenseCrmId, and both ids are trimmed
        // to null. A crm id of two spaces or an empty one therefore ends up as null, not an empty
        // string.
        String crmId = StringUtils.trimToNull(LicenseService.getLicenseCrmId());
        String hwId = StringUtils.trimToNull(LicenseService.getCurrentLicenseHwId());
        String rsPath = RestoServiceLocator.get(RestoEnvironment.class).getRestoServerHome();
        return new ServerFingerPrintsInfo(crmId, hwId, null, rsPath);
    }

    @NotNull
    public static ServerFingerPrintsInfo loadedInfo(
            @Nullable String crmId,
            @Nullable String hwId,
            @Nullable Guid dbId,
            @Nullable String installationPath) {

        return new ServerFingerPrintsInfo(crmId, hwId, dbId, installationPath);
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }

    @Nullable
    public String getHwId() {
        return hwId;
    }

    @Nullable
    public Guid getDbId() {
        return dbId;
    }

    @Nullable
    public String getInstallationPath() {
        return installationPath;
    }

    @Override
    public String toString() {
        return "ServerFingerPrintsInfo{" +
                "crmId='" + crmId + '\'' +
                ", hwId='" + hwId + '\'' +
                ", dbId='" + dbId + '\'' +
                ", installationPath='" + installationPath + '\'' +
                '}';
    }
}
