/*
 * Second step of the food cost fix for one sales document: brings the document's write-off cost to
 * the food cost coefficient times its sales after discounts. The components each item wrote off
 * are scaled by one factor and stored as the item's corrected amounts; the document is marked
 * corrected and processed again.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.store.Product;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

class SalesDocumentCostsFix extends AbstractSalesDocumentFix {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Wanted cost per unit of sales after discounts.
     */
    private final BigDecimal foodCost;

    SalesDocumentCostsFix(SalesDocument salesDocument, DepartmentEntity department, BigDecimal foodCost) {
        super(salesDocument, department);
        this.foodCost = foodCost;
    }

    public void adjustDocumentCost() {
        validateDocument();
        final SalesDocument document = getSalesDocument();

        BigDecimal sales = BigDecimal.ZERO;
        for (SalesDocumentItem item : document.getItems()) {
            sales = sales.add(item.getSumAfterDiscount());
        }
        final BigDecimal targetCost = foodCost.multiply(sales);

        // Components written off by each item, and the cost of the whole write-off.
        final Map<Guid, AmountMap<Product, BigDecimal>> amountsByItem = Maps.newHashMap();
        BigDecimal currentCost = BigDecimal.ZERO;
        for (AccountingTransaction transaction : getTransactionsDao().getByDocument(document)) {
            if (transaction.getType() == TransactionType.SESSION_WRITEOFF && transaction.getProductFrom() != null
                    && transaction.getDocumentItemId() != null) {
                amountsByItem.computeIfAbsent(transaction.getDocumentItemId(), id -> AmountMap.newInstance())
                        .add(transaction.getProductFrom(), transaction.getAmountFrom());
                currentCost = currentCost.add(transaction.getSum());
            }
        }
        if (currentCost.signum() <= 0) {
            LOG.warn.format("%s: no write-off cost to adjust", SalesDocumentsFixer.salesDocumentToString(document));
            return;
        }

        final BigDecimal factor = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(targetCost, currentCost);
        for (SalesDocumentItem item : document.getItems()) {
            final AmountMap<Product, BigDecimal> amounts = amountsByItem.get(item.getId());
            if (amounts == null) {
                continue;
            }
            final Map<Product, BigDecimal> corrected = Maps.newHashMap();
            for (Map.Entry<Product, BigDecimal> entry : amounts.getAmounts().entrySet()) {
                corrected.put(entry.getKey(), SalesDocumentsFixer.roundDownAmount(entry.getValue().multiply(factor)));
            }
            item.setCorrectedAssemblyChartItems(corrected);
        }
        document.setCorrected(true);
        reprocessDocument(document);

        LOG.info.format("%s: write-off cost %s, wanted %s, achieved %s", SalesDocumentsFixer.salesDocumentToString(document),
                currentCost, targetCost, SalesDocumentsFixer.getTotalDocumentCost(document));
    }
}
