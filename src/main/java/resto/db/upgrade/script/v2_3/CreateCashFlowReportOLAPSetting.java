/*
 * On chain or standalone servers, builds and saves two shared OLAP report settings over
 * transactionsOlapConfig, one with account names as columns and one with departments. Both are
 * owned by the CafeSetup administrator when that property exists. On every other server it instead
 * marks OlapReportSetting for forced replication. Both settings come from one internal builder
 * that differs only in the column field and the system name. Each call takes a fresh id from
 * Guid.next, so every run stores new entities rather than replacing earlier ones.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;

/**
 * Добавляет стандартные настройки olap отчета о движении денег (общий и по подразделениям). Проставляет владельцем администратора, если он задан; настройки расшарены для всех.
 */
@SuppressWarnings("UnusedDeclaration")
public class CreateCashFlowReportOLAPSetting extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isChainOrStandaloneRMS()) {
            final XMLEntity cafeSetup = getXmlDao().loadSingleton("CafeSetup");
            // Stays null when CafeSetup has no administrator property, and the builder then leaves
            // owner unset.
            Guid administratorId = null;
            if (cafeSetup.hasProperty("administrator")) {
                administratorId = cafeSetup.getProperty("administrator").getGuidValue();
            }
            getXmlDao().save(createCashFlowReportOlapSetting(administratorId));
            getXmlDao().save(createCashFlowReportByDepartmentsOlapSetting(administratorId));
        } else {
            // These servers create no settings themselves and only ask for the class to be
            // replicated.
            addForcedReplicationClass("OlapReportSetting");
        }
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowReportOlapSetting(@Nullable Guid ownerId) {
        return createCashFlowReportOlapSettingInternal(ownerId, "Account.Name", "CashFlowReport");
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowReportByDepartmentsOlapSetting(@Nullable Guid ownerId) {
        return createCashFlowReportOlapSettingInternal(ownerId, "Department", "CashFlowReportByDepartments");
    }

    private static XMLEntity createCashFlowReportOlapSettingInternal(Guid ownerId, String groupByColField, String systemName) {
        final XMLEntity olapReportSetting = XMLEntity.newEntity("OlapReportSetting", Guid.next());
        // The display name comes from a message key built from the system name, for example
        // "OlapReportSettings_CashFlowReport".
        olapReportSetting.createProperty("name").setStringValue(LocalizationUtil.getMessage("OlapReportSettings_" + systemName));
        olapReportSetting.createProperty("reportId").setStringValue("transactionsOlapConfig");
        olapReportSetting.createProperty("isShared").setBooleanValue(true);
        olapReportSetting.createProperty("systemName").setStringValue(systemName);

        // Rows group by category type and then three hierarchy levels in this order;
        // XMLValue.FUNCTION_TO_COLLECTION_ITEM turns each string into a collection item through a
        // Guava transformed view.
        final List<String> groupByRowFields = Lists.newArrayList("CashFlowCategory.Type", "CashFlowCategory.HierarchyLevel1", "CashFlowCategory.HierarchyLevel2", "CashFlowCategory.HierarchyLevel3");
        olapReportSetting.createProperty("groupByRowFields").setCollectionValue(Collections2.transform(groupByRowFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));

        final List<String> groupByColFields = Lists.newArrayList(groupByColField);
        olapReportSetting.createProperty("groupByColFields").setCollectionValue(Collections2.transform(groupByColFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));

        final List<String> aggregateFields = Lists.newArrayList("StartBalance.Money", "Sum.Incoming", "Sum.Outgoing", "FinalBalance.Money");
        olapReportSetting.createProperty("aggregateFields").setCollectionValue(Collections2.transform(aggregateFields, XMLValue.FUNCTION_TO_COLLECTION_ITEM));

        // The single filter maps the key "Account.IsCashFlowAccount.Boolean" to a
        // FilterIncludeValuesCriteria whose value is the String "true".
        final XMLValue filter = XMLValue.newEmptyValue("v");
        filter.setConcreteClassName("FilterIncludeValuesCriteria");
        final XMLValue filterValue = filter.createProperty("value");
        filterValue.setStringValue("true");
        filterValue.setConcreteClassName("java.lang.String");
        olapReportSetting.createProperty("filters").setMapValue(Collections.singletonMap(XMLValue.newStringValue("k", "Account.IsCashFlowAccount.Boolean"), filter));

        // Owner is written only for a non-null id, so a missing administrator leaves the property
        // absent rather than stored empty.
        if (ownerId != null) {
            olapReportSetting.createProperty("owner").setGuidValue(ownerId);
        }
        return olapReportSetting;
    }
}
