/*
 * Holds four values that identify this server installation: the current department's CRM id, the
 * license hardware id, the current node's installation id and the server home path. It turns them
 * into one string for transport.
 */
package resto.evoservices.uoc;

import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.lang3.StringUtils;

import resto.RestoEnvironment;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.ExternalConnectionChecker;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;

public class ServerFingerPrintsDto {
    private final String crmId;
    private final String hwId;
    private final Guid installationId;
    private final String installationPath;

    @VisibleForTesting
    protected ServerFingerPrintsDto(String crmId, String hwId, Guid installationId, String installationPath) {
        this.crmId = crmId;
        this.hwId = hwId;
        this.installationId = installationId;
        this.installationPath = installationPath;
    }

    public static ServerFingerPrintsDto newKey() {
        // Runs before any value is read, so nothing is gathered if the transport check fails.
        ExternalConnectionChecker.assertWorkWithIikoTransport();

        // A null CRM id becomes an empty string; the hardware id gets no such default.
        String crmId = StringUtils.defaultString(LicenseService.processAndGetCrmIdOfCurrentDepartment(), "");
        String hwId = LicenseService.getCurrentLicenseHwId();
        Guid installationId = ServerInstance.getCurrent().getCurrentNode().getInstallationId();
        String path = RestoServiceLocator.get(RestoEnvironment.class).getRestoServerHome();
        return new ServerFingerPrintsDto(crmId, hwId, installationId, path);
    }

    public String transportFormat() {
        // Fields are joined by semicolons in a fixed order, for example crm;hw;guid;path. A null
        // field is printed as the text null.
        return String.format("%s;%s;%s;%s", crmId, hwId, installationId, installationPath);
    }

    public String getCrmId() {
        return crmId;
    }

    public String getHwId() {
        return hwId;
    }

    public Guid getInstallationId() {
        return installationId;
    }

    public String getInstallationPath() {
        return installationPath;
    }

    @Override
    public String toString() {
        return "ServerFingerPrints{" +
                "crmId='" + crmId + '\'' +
                ", hwId='" + hwId + '\'' +
                ", installationId='" + installationId + '\'' +
                ", installationPath='" + installationPath + '\'' +
                '}';
    }
}
