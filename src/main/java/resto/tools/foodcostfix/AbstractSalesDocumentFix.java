/*
 * Base class for fixes applied to one sales document within one department; both are fixed at
 * construction. It validates the document's state and scope, gathers its session writeoff amounts
 * and costs, and reads stock balances just after the document, limited to the department's stores.
 * It also offers in-place subtraction of reserved quantities and reprocessing of documents.
 * Services are looked up through RestoServiceLocator on every call rather than held.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.reports.StoreProductPair;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

abstract class AbstractSalesDocumentFix {
    private final SalesDocument salesDocument;
    private final DepartmentEntity department;

    protected AbstractSalesDocumentFix(SalesDocument salesDocument, DepartmentEntity department) {
        this.salesDocument = salesDocument;
        this.department = department;
    }

    /**
     * The check passes only when the status is PROCESSED and the document's departments hold
     * exactly one element, which must be this department. A document spanning two departments, or
     * none, throws with the department named in the error.
     */
    protected void validateDocument() {
        if (salesDocument.getStatus() != DocumentStatus.PROCESSED) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_must_be_processed);
        }
        Collection<DepartmentEntity> departments = salesDocument.getDepartments();
        if (departments.size() == 1 && departments.contains(department)) {
            return;
        }
        throw DisplayableException.error(RestoServerErrors.SalesDocument_must_be_related_to_department, department);
    }

    public SalesDocument getSalesDocument() {
        return salesDocument;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    /**
     * Get session writeoff amounts for sales document, only writeoffs with a source product.
     */
    protected @NotNull AmountMap<StoreProductPair, BigDecimal> getDocumentWriteoffAmounts() {
        AmountMap<StoreProductPair, BigDecimal> documentAmounts = AmountMap.newInstance();
        // Only SESSION_WRITEOFF transactions with a source product count. Each is keyed by the
        // store-product pair of its source part, so several transactions on one pair all go to the
        // same key.
        for (AccountingTransaction transaction : getTransactionsDao().getByDocument(salesDocument)) {
            if (transaction.getType() == TransactionType.SESSION_WRITEOFF && transaction.getProductFrom() != null) {
                documentAmounts.add(transaction.getFromPart().getStoreProductPair(), transaction.getAmountFrom());
            }
        }
        return documentAmounts;
    }

    protected static TransactionsDao getTransactionsDao() {
        return RestoServiceLocator.get(TransactionsDao.class);
    }

    /**
     * Get writeoff costs for sales document.
     */
    protected @NotNull AmountMap<StoreProductPair, BigDecimal> getDocumentWriteoffCosts() {
        return SalesDocumentsFixer.getDocumentWriteoffCosts(salesDocument);
    }

    protected Set<Store> getValidStores() {
        return getStoresByDepartment(department);
    }

    /**
     * Every non-deleted store is scanned and compared with equals, so a store whose department is
     * null never matches. A new set is built on each call.
     */
    static Set<Store> getStoresByDepartment(DepartmentEntity department) {
        Set<Store> validStores = Sets.newHashSet();
        for (Store store : getEntityManager().getAllNotDeletedCopy(Store.class)) {
            if (department.equals(store.getDepartment())) {
                validStores.add(store);
            }
        }
        return validStores;
    }

    protected static @NotNull EntityManager getEntityManager() {
        return RestoServiceLocator.get(EntityManager.class);
    }

    protected AmountMap<StoreProductPair, BigDecimal> getAmountsAfterDocument() {
        // The cutoff is one second after the document's incoming time. For example, a document at
        // 12:00:00 queries totals as of 12:00:01.
        Map<StoreProductPair, BigDecimal> amounts = getTransactionsDao().
                getTotalDetailedAmount(DateUtils.toDate(DateUtils.toLocalDateTime(getSalesDocument().getDateIncoming()).plusSeconds(1))).
                getAmounts();
        // restricting to valid stores only
        Set<Store> stores = getValidStores();
        // Pairs whose store lies outside the department are dropped.
        return AmountMap.newInstance(Maps.filterKeys(amounts, key -> stores.contains(key.getStore())));
    }

    protected static void reprocessDocument(ProcessableDocument<?> doc) {
        // The document is saved and processed again with its own last modifying user and its own
        // incoming date, so neither value changes.
        doc.saveAndProcess(doc.getUserModified(), doc.getDateIncoming());
    }

    protected static void subtractReservedAmounts(AmountMap<StoreProductPair, BigDecimal> amounts,
                                                  AmountMap<StoreProductPair, BigDecimal> reserved) {
        // The loop iterates over a copy of the keys, so removing entries inside it does not
        // disturb the iteration. Reserved entries that are missing, zero or negative are ignored,
        // and keys found only in reserved are never added.
        for (StoreProductPair key : Sets.newHashSet(amounts.getAmounts().keySet())) {
            BigDecimal reservedAmount = reserved.contains(key) ? reserved.getAmount(key) : null;
            if (reservedAmount == null || reservedAmount.signum() <= 0) {
                continue;
            }
            amounts.subtract(key, reservedAmount);
            BigDecimal currentAmount = amounts.getAmount(key);
            // Entries that reach zero or below are dropped. For example, 5 minus 3 leaves 2, while
            // 5 minus 5 and 5 minus 7 both remove the key.
            if (currentAmount.signum() <= 0) {
                amounts.remove(key);
            }
        }
    }
}
