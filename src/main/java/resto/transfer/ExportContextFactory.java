/*
 * Chooses the export context for an exchange client: the coffee-house client resolves external
 * keys through its import resolving strategy (KUTExportContext); every other client uses the
 * stored mapping elements of its transfer type (MappingExportContext).
 */
package resto.transfer;

import org.jetbrains.annotations.NotNull;

public final class ExportContextFactory {

    private ExportContextFactory() {
    }

    @NotNull
    public static ExportContext newExportContext(@NotNull ClientInfo clientInfo) {
        if (clientInfo.isCoffeHouseClient()) {
            return new KUTExportContext(clientInfo);
        }
        return new MappingExportContext(clientInfo);
    }
}
