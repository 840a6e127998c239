/*
 * Adds to the base server data a map from installation-id strings to UUIDs, fixed at construction,
 * and a log-friendly toString.
 */
package resto.evoservices.uoc.dto;

import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.utils.collect.CollectionsUtil;

public class ChainUocDto extends BaseServerUocDto {

    @NotNull
    private Map<String, UUID> installationIdRmsMap;

    public ChainUocDto(@NotNull Map<String, UUID> installationIdRmsMap) {
        this.installationIdRmsMap = installationIdRmsMap;
    }

    @Override
    public String toString() {
        // Passes the four optional collections through CollectionsUtil.tryGetSizeNullable instead
        // of printing their contents, while the installation map is printed whole. Version,
        // fingerprints and uid are left out.
        return "ChainUocDto{" +
                "revision=" + getRevision() +
                ", forceImport=" + isForceImport() +
                ", installationIdRmsMap=" + installationIdRmsMap +
                ", users=" + CollectionsUtil.tryGetSizeNullable(getUsers()) +
                ", executedScripts=" + CollectionsUtil.tryGetSizeNullable(getExecutedScripts()) +
                ", serverChangeSet=" + CollectionsUtil.tryGetSizeNullable(getServerChangeSet()) +
                ", passwordHashes=" + CollectionsUtil.tryGetSizeNullable(getPasswordHashes()) +
                '}';
    }
}
