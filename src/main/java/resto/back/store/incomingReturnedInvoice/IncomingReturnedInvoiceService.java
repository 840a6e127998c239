/*
 * Recomputes the income prices and sums of returned-invoice items from the costs of the outgoing
 * invoice each one refers to. updateCostPrices loads each returned invoice and edits a deep clone.
 * It asks getCostPricesByDocument for per-product cost values of the linked outgoing invoice and
 * overwrites the matching items. All changed clones then go to
 * DocumentGroupOperationService.updateDocuments in one batch. getCostPricesByDocument reads line
 * costs through DocumentService.getDocumentItemsCosts and folds them per product.
 */
package resto.back.store.incomingReturnedInvoice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentGroupOperationService;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentValidationResult;
import resto.back.documents.DocumentsDao;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

@RemoteService(name = "incomingReturnedInvoice")
public class IncomingReturnedInvoiceService {

    @Op
    @UsesDB(requiresSync = false)
    public static Map<Guid, DocumentValidationResult> updateCostPrices(@Arg("incomingReturnedInvoicesIds") Collection<Guid> incomingReturnedInvoicesIds) {

        List<AbstractDocument> invoicesToUpdate = Lists.newArrayList();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        for(Guid id : incomingReturnedInvoicesIds) {
            // The clone is edited instead of the loaded entity, so changes reach storage only
            // through updateDocuments.
            AbstractDocument original = em.getStrict(IncomingReturnedInvoice.class, id);
            IncomingReturnedInvoice copy = (IncomingReturnedInvoice) EntityUtil.deepClone(original);

            // Invoices without a linked outgoing invoice are never added to the batch and so are
            // not updated.
            if (copy.getOutgoingInvoiceId() != null) {

                Map<Product, ProductValue> priceMap = getCostPricesByDocument(copy.getOutgoingInvoiceId());

                List<IncomingReturnedInvoiceItem> items = copy.getItems();

                for (IncomingReturnedInvoiceItem item : items) {

                    // Items whose product does not appear in the outgoing invoice keep their
                    // current price and sum.
                    if (priceMap.containsKey(item.getProduct())) {
                        item.setIncomePrice(DecimalUtils.guardNulls(priceMap.get(item.getProduct()).getCost()));
                        // The sum is derived from the product's combined value for this item's own
                        // amount rather than copied from an outgoing line.
                        item.setIncomeSum(priceMap.get(item.getProduct()).getAverageProductSum(item.getAmount()));
                    }
                }

                invoicesToUpdate.add(copy);
            }
        }

        Map<Guid, DocumentValidationResult> result =  DocumentGroupOperationService.updateDocuments(invoicesToUpdate);
        return result;
    }

    @Op
    @UsesDB(requiresSync = false)
    public static Map<Product, ProductValue> getCostPricesByDocument(@Arg("outgoingInvoiceId") @NotNull Guid outgoingInvoiceId) {

        AbstractDocument<?> outgoingInvoice = RestoServiceLocator.get(DocumentsDao.class).getDocument(OutgoingInvoice.class, outgoingInvoiceId);
        // A missing outgoing invoice fails here with NullPointerException instead of yielding an
        // empty map.
        Objects.requireNonNull(outgoingInvoice);
        final Map<Guid, BigDecimal> itemIdsCosts = DocumentService.getDocumentItemsCosts(outgoingInvoiceId);

        AmountMap<Product, ProductValue> amountSumMap = AmountMap.newInstance(ProductValue.VECTOR_SPACE);

        for (DocumentItem documentItem : outgoingInvoice.getItems()) {
            OutgoingInvoiceItem item = (OutgoingInvoiceItem)documentItem;
            Product product = item.getProduct();
            BigDecimal sum = itemIdsCosts.get(item.getId());
            BigDecimal amount = item.getAmount();
            // Lines of the same product are accumulated through ProductValue.VECTOR_SPACE into one
            // value per product, so several lines of one product give a single entry. A line
            // without a cost entry still adds its amount, with its sum passed through guardNulls.
            amountSumMap.add(product, new ProductValue(DecimalUtils.guardNulls(sum), amount));
        }

        return amountSumMap.getAmounts();
    }

}
