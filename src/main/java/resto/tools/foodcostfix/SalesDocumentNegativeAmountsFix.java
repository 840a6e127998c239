/*
 * First step of the food cost fix for one sales document: where the document's write-off leaves a
 * store of the department with a negative balance of a product, the missing amount is brought in
 * from the department's other stores that still hold the product, by internal transfers dated just
 * before the document. The document is then processed again against the new balances.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.reports.StoreProductPair;
import resto.back.store.InternalTransfer;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

class SalesDocumentNegativeAmountsFix extends AbstractSalesDocumentFix {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    private Collection<InternalTransfer> internalTransfers;

    SalesDocumentNegativeAmountsFix(SalesDocument salesDocument, DepartmentEntity department) {
        super(salesDocument, department);
    }

    public void cleanNegativeAmounts() {
        validateDocument();

        final AmountMap<StoreProductPair, BigDecimal> writeoffs = getDocumentWriteoffAmounts();
        final AmountMap<StoreProductPair, BigDecimal> balances = getAmountsAfterDocument();

        // What other stores can give: their positive balances after the document.
        final AmountMap<StoreProductPair, BigDecimal> available = AmountMap.newInstance();
        for (Map.Entry<StoreProductPair, BigDecimal> entry : balances.getAmounts().entrySet()) {
            if (entry.getValue().signum() > 0) {
                available.add(entry.getKey(), entry.getValue());
            }
        }

        final List<Store> stores = new ArrayList<>(getValidStores());
        stores.sort(Comparator.comparing(Store::getName, Comparator.nullsFirst(Comparator.naturalOrder())));

        // Transfers by (store from, store to).
        final Map<Pair<Store, Store>, InternalTransfer> transfers = Maps.newLinkedHashMap();
        for (StoreProductPair key : writeoffs.getKeys()) {
            final BigDecimal balance = balances.getAmount(key);
            final BigDecimal writeoff = writeoffs.getAmount(key);
            if (balance.signum() >= 0 || writeoff.signum() <= 0) {
                continue;
            }
            // Only the shortage this document causes is covered.
            BigDecimal shortage = SalesDocumentsFixer.roundUpAmount(balance.negate().min(writeoff));
            final AmountMap<StoreProductPair, BigDecimal> reserved = AmountMap.newInstance();
            for (Store store : stores) {
                if (shortage.signum() <= 0) {
                    break;
                }
                if (store.equals(key.getStore())) {
                    continue;
                }
                final StoreProductPair donor = new StoreProductPair(store, key.getProduct());
                final BigDecimal amount = SalesDocumentsFixer.roundDownAmount(available.getAmount(donor).min(shortage));
                if (amount.signum() <= 0) {
                    continue;
                }
                transfers.computeIfAbsent(Pair.create(store, key.getStore()), storePair -> newTransfer(storePair.getFirst(), storePair.getSecond()))
                        .addItem(key.getProduct(), amount);
                reserved.add(donor, amount);
                shortage = shortage.subtract(amount);
            }
            subtractReservedAmounts(available, reserved);
            if (shortage.signum() > 0) {
                LOG.warn.format("%s: %s of %s on %s can't be covered by the department's stores",
                        SalesDocumentsFixer.salesDocumentToString(getSalesDocument()), shortage, key.getProduct(), key.getStore());
            }
        }

        internalTransfers = new ArrayList<>(transfers.values());
        if (internalTransfers.isEmpty()) {
            return;
        }
        for (InternalTransfer transfer : internalTransfers) {
            transfer.saveAndProcess(getSalesDocument().getUserModified(), transfer.getDateIncoming());
            LOG.info.format("%s: created %s", SalesDocumentsFixer.salesDocumentToString(getSalesDocument()),
                    SalesDocumentsFixer.internalTransferToString(transfer));
        }
        reprocessDocument(getSalesDocument());
    }

    private InternalTransfer newTransfer(Store storeFrom, Store storeTo) {
        // One second before the document, so the moved amounts are there when it writes off.
        final Date date = DateUtils.toDate(DateUtils.toLocalDateTime(getSalesDocument().getDateIncoming()).minusSeconds(1));
        final InternalTransfer transfer = new InternalTransfer(date, "", storeFrom, storeTo);
        transfer.setDocumentNumber(RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(transfer));
        return transfer;
    }

    /**
     * The transfers made by cleanNegativeAmounts; null before it has run.
     */
    @Nullable
    public Collection<InternalTransfer> getInternalTransfers() {
        return internalTransfers;
    }
}
