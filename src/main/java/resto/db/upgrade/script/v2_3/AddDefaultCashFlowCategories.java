/*
 * Saves five cash flow category entities built by CashCategoryHelper, with codes "1" to "5" and
 * localized names. On a replicating server it then marks the CashFlowCategory and PayInOutType
 * classes for forced replication. Each category comes from a static factory so tests can build the
 * same entities without a database, and runUpgradeScript only chains them into save calls in code
 * order.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.script.helpers.CashCategoryHelper;
import resto.localization.generated.RestoServerResources;

/**
 * Добавляет в базу данных набор стандартных статей ДДС.
 */
@SuppressWarnings("UnusedDeclaration")
public class AddDefaultCashFlowCategories extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao(); // Не проверяем, что всё уже создано
        xmlDao.save(createCashFlowCategoryGain());
        xmlDao.save(createCashFlowCategoryRent());
        xmlDao.save(createCashFlowCategoryInvoices());
        xmlDao.save(createCashFlowCategoryInternalTransfers());
        xmlDao.save(createCashFlowCategorySalary());

        // Replication classes are added only after all five saves, and only when isReplicatingRMS
        // is true; otherwise no class is marked for forced replication.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("CashFlowCategory");
            addForcedReplicationClass("PayInOutType");
        }
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryGain() {
        // The first argument is the category code; the five factories differ only in code and
        // message key.
        return CashCategoryHelper.createCashFlowCategory("1", RestoServerResources.CashFlowCategory_Gain);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryRent() {
        return CashCategoryHelper.createCashFlowCategory("2", RestoServerResources.CashFlowCategory_Rent);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryInvoices() {
        return CashCategoryHelper.createCashFlowCategory("3", RestoServerResources.CashFlowCategory_Invoices);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryInternalTransfers() {
        return CashCategoryHelper.createCashFlowCategory("4", RestoServerResources.CashFlowCategory_InternalTransafers);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategorySalary() {
        return CashCategoryHelper.createCashFlowCategory("5", RestoServerResources.CashFlowCategory_Salary);
    }
}
