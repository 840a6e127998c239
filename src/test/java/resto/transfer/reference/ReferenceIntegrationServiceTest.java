/*
 * The `referenceIntegration` RPC service: a product group imported from the external reference system is
 * in the nomenclature exported back to it.
 */
package resto.transfer.reference;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.transfer.ClientInfo;
import resto.transfer.MappingConst;
import resto.transfer.menu.ExternalMenuGroup;
import resto.transfer.menu.ExternalNomenclature;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * The group is imported through the service and then looked for in the nomenclature it exports.
 */
class ReferenceIntegrationServiceTest {

    @Test
    void importedGroupIsExported() {
        // The same client info is used for the import and the export, so both calls work under the
        // one transfer type.
        final ClientInfo client = new ClientInfo(MappingConst.REFERENCE_IMPORT_TRANSFER_TYPE.getName(), null);
        // A random name lets the final check find only this group.
        final String name = "p10-group-" + UUID.randomUUID();
        // The code from nanoTime and the random number of at least 1,000,000 make a clash with
        // stored groups unlikely.
        final ExternalMenuGroup group = new ExternalMenuGroup(name, "A" + System.nanoTime(),
                ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE), null, null);
        final Method importGroups = op(ReferenceIntegrationService.class, "importGroups");
        // The import runs as an increment.
        ConfigRpc.call(importGroups, arg(importGroups, "clientInfo", client), arg(importGroups, "groups", List.of(group)),
                arg(importGroups, "importType", MappingConst.REFERENCE_IMPORT_INCREMENT.getId()));

        final Method export = op(ReferenceIntegrationService.class, "exportNomenclature");
        // Deleted entries are left out of the export, so a match shows the group is stored as
        // live.
        final ExternalNomenclature nomenclature = ConfigRpc.call(export, arg(export, "clientInfo", client),
                arg(export, "includeDeleted", false));
        // The group is matched by its unique name alone.
        assertTrue(nomenclature.getGroups().stream().anyMatch(g -> name.equals(g.getName())));
    }
}
