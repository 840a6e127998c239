/*
 * Builds the initial database contents for a chain installation on top of the base setup.
 * createAll runs the inherited creation and then adds the chain-only records, such as replication
 * configs, pay-ins and pay-outs, delivery settings, survey items and budget accounts.
 * createCorporation builds the corporation with default currency and date formats and applies
 * regional settings. It also adds a role with production-blank access. Document numbering
 * templates are prefixed with the department identifier, except for document types treated as
 * global.
 */
package resto.db.dbsetup;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberTemplateElement;
import resto.chain.corporation.Corporation;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.permissions.Permission;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationMode;

public class ChainDBSetup extends DbSetupImpl {
    /** Типы документов, нумерация которых не использует номер конкретной точки (как глобальные). */
    private static final EnumSet<DocumentType> GLOBAL_DOCUMENT_TYPES = EnumSet.of(DocumentType.MENU_CHANGE);

    /**
     * Set only by createCorporation; it stays null until that method runs.
     */
    private Corporation corporation;

    public String getId() {
        return "chain";
    }

    @Override
    public void createAll(boolean createAssemblyCharts, boolean setupForTests) {
        // The base setup runs first, and the chain-specific records are then created in the order
        // listed.
        super.createAll(createAssemblyCharts, setupForTests);
        createReplicationConfigs();
        createPayInOuts(CafeSetup.getCafe().getAccounts());
        createAutoAdditionSettings();
        createDeliveryRestrictions();
        createAutoAssignProperties();
        createDeliveryConfirmationSettings();
        createSurveyItems();
        createIikoCard51Settings();
        createOuterEconomicActivityNomenclatureCodes();
        createBudgetAccounts();
    }

    @Override
    public void createCorporation() {
        // Receives a fresh Guid and the localized default name, currency and date format settings.
        corporation =
                new Corporation(
                        Guid.next(),
                        RestoDbSetupResources.DbSetup_CorporationName,
                        newDefaultCurrency(),
                        newDefaultDateFormatSettings()
                );

        updatePdpSettingsUsingRegionalSettings(corporation);
    }

    private Role roleBlanker;

    @Override
    public void createRolesAndPermissions() {
        super.createRolesAndPermissions();

        // Created after the inherited roles, with the single permission to access production
        // blanks.
        roleBlanker = createRole("BL1",
                RestoDbSetupResources.DbSetup_Role_BL1,
                Permission.CAN_ACCESS_PRODUCTION_BLANKS);
    }

    private static void createReplicationConfigs() {
        // Creates two replication configs, one INCOMING and one OUTGOING, each with a new Guid and
        // a localized name, and saves each right away.
        ReplicationConfig exportFromChain =
                new ReplicationConfig(
                        Guid.next(),
                        LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_ExportFromChain),
                        ReplicationMode.INCOMING);
        exportFromChain.save();

        ReplicationConfig importInChain =
                new ReplicationConfig(
                        Guid.next(),
                        LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_ImportInChain),
                        ReplicationMode.OUTGOING);

        importInChain.save();
    }

    @Override
    protected String getDefaultDocumentNumberingTemplate(@NotNull DocumentType documentType) {
        String numberingTemplate = super.getDefaultDocumentNumberingTemplate(documentType);

        // Global types keep the base template; every other type gets the department symbol in
        // front, so a base template T becomes the DEPARTMENT_ID symbol followed by T.
        return GLOBAL_DOCUMENT_TYPES.contains(documentType) ?
                numberingTemplate :
                DocumentNumberTemplateElement.DEPARTMENT_ID.getSymbol() + numberingTemplate;
    }
}
