/*
 * Works only on chain or standalone servers. There it soft-deletes two cash flow categories found
 * by named ids, stores two new categories with codes "6" and "7", and stores two payout pay-in/out
 * types. Each pay type references an account taken from the CafeSetup chart of accounts and one
 * cash flow category. All writes use saveOrUpdate, so a rerun overwrites the fixed-id entities
 * instead of adding copies. The chart of accounts is loaded once and passed to both pay type
 * factories.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.helpers.CashCategoryHelper;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerResources;

/**
 * Помечает удалёнными статьи ДДС "Товары" и "Хозяйственные товары", добавляет стандартные статьи ДДС для авансов поставщикам
 * и выданных под отчёт денег, а также виды платежа для них.
 */
@SuppressWarnings("UnusedDeclaration")
public class AddMoreDefaultCashFlowCategories extends UpgradeScript {
    /**
     * Fixed named ids, so the lookups below find a category only if it was stored under exactly
     * these names.
     */
    private static final Guid ID_CASH_FLOW_CATEGORY_PRODUCTS = Guid.named("CashFlowCategory_Products");
    private static final Guid ID_CASH_FLOW_CATEGORY_HOUSEHOLD_GOODS = Guid.named("CashFlowCategory_HouseholdGoods");

    @Override
    public void runUpgradeScript() throws Exception {
        // On any other kind of server the whole script does nothing.
        if (isChainOrStandaloneRMS()) {
            // Пометка удалёнными статей ДДС "Товары" и "Хозяйственные товары", если они есть.
            markDeletedIfExists(ID_CASH_FLOW_CATEGORY_PRODUCTS);
            markDeletedIfExists(ID_CASH_FLOW_CATEGORY_HOUSEHOLD_GOODS);

            // Создание ДДС статей для авансов поставщикам и выданных под отчёт денег
            getXmlDao().saveOrUpdate(createCashFlowCategorySuppliersAdvancePayment());
            getXmlDao().saveOrUpdate(createCashFlowCategoryMoneyGivenOnAccount());

            // Создание видов платежа для них
            final XMLValue chartOfAccounts = getXmlDao().loadSingleton("CafeSetup").getProperty("chartOfAccounts");
            getXmlDao().saveOrUpdate(createSuppliersAdvancePaymentPayInOutType(chartOfAccounts));
            getXmlDao().saveOrUpdate(createMoneyGivenOnAccountPayInOutType(chartOfAccounts));
        }
    }

    /**
     * A missing category is ignored; an existing one is only flagged deleted and updated, not
     * removed from the store.
     */
    private void markDeletedIfExists(@NotNull Guid id) {
        XMLEntity cashFlowCategory = getXmlDao().tryLoad("CashFlowCategory", id);
        if (cashFlowCategory != null) {
            cashFlowCategory.setDeleted(true);
            getXmlDao().update(cashFlowCategory);
        }
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategorySuppliersAdvancePayment() {
        return CashCategoryHelper.createCashFlowCategory("6", RestoServerResources.CashFlowCategory_SuppliersAdvancePayment);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createCashFlowCategoryMoneyGivenOnAccount() {
        return CashCategoryHelper.createCashFlowCategory("7", RestoServerResources.CashFlowCategory_MoneyGivenOnAccount);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createSuppliersAdvancePaymentPayInOutType(@NotNull XMLValue chartOfAccounts) {
        return createPayInOutType("suppliersAdvancePayment", RestoDbSetupResources.DbSetup_PayInOutType_suppliersAdvancePayment, chartOfAccounts, "suppliersAdvancePaymentAccount", RestoServerResources.CashFlowCategory_SuppliersAdvancePayment);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createMoneyGivenOnAccountPayInOutType(@NotNull XMLValue chartOfAccounts) {
        return createPayInOutType("moneyGivenOnAccount", RestoDbSetupResources.DbSetup_PayInOutType_moneyGivenOnAccount, chartOfAccounts, "moneyGivenOnAccount", RestoServerResources.CashFlowCategory_MoneyGivenOnAccount);
    }

    private static XMLEntity createPayInOutType(@NotNull String payInOutTypeCode,
                                                @NotNull LocalizedMessages payInOutTypeResEnum,
                                                @NotNull XMLValue chartOfAccounts,
                                                @NotNull String accountName,
                                                @NotNull LocalizedMessages cashFlowCategoryResEnum) {
        // The id is Guid.named of a fixed prefix followed by the code, for example the prefix plus
        // "suppliersAdvancePayment", so every run yields the same id and saveOrUpdate replaces the
        // earlier entity.
        final XMLEntity payInOutType = XMLEntity.newEntity("PayInOutType", Guid.named("class resto.back.accounting.PayInOutType" + payInOutTypeCode));
        payInOutType.createProperty("name").setStringValue(LocalizationUtil.getMessage(payInOutTypeResEnum));
        payInOutType.createProperty("counteragentType").setStringValue("SUPPLIER");
        payInOutType.createProperty("type").setStringValue("PAYOUT");
        payInOutType.createProperty("mandatoryFrontComment").setBooleanValue(false);
        // Requires chartOfAccounts to already hold a reference under accountName; the assert
        // checks the Guid only when the JVM runs with assertions enabled.
        final Guid suppliersAdvancepaymentAccountId = chartOfAccounts.getProperty(accountName).getGuidValue();
        assert suppliersAdvancepaymentAccountId != null;
        payInOutType.createProperty("account").setReferenceValue(suppliersAdvancepaymentAccountId, "Account");
        // The category is referenced by Guid.named of the resource id of cashFlowCategoryResEnum,
        // not by an id read from a stored entity.
        payInOutType.createProperty("cashFlowCategory").setReferenceValue(Guid.named(cashFlowCategoryResEnum.getResId()), "CashFlowCategory");
        // Fixed values for both pay types: a payout to a supplier, no mandatory front comment, a
        // zero limit and an empty comment.
        payInOutType.createProperty("limit").setBigDecimalValue(BigDecimal.ZERO);
        payInOutType.createProperty("comment").setStringValue("");
        return payInOutType;
    }
}
