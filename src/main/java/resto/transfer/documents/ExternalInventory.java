/*
 * Builds the external form of an incoming inventory. The factory returns null unless the document
 * is an IncomingInventory; otherwise initializeBy copies the shortage and surplus accounts and
 * builds items in two passes. The first pass makes one item per correction transaction recorded
 * for the document, taking the counted amount, differences and unit cost from it. The second pass
 * adds items for counted products with no correction, merging repeated lines per product. Both
 * passes read book sums from a single TransactionsDao query and share a lazily loaded map of
 * sliding costs for the document's main store.
 */
package resto.transfer.documents;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.reports.StoreProductPair;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.StoreTransactionInfo;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

@DataClass
public class ExternalInventory extends ExternalDocument
{
    /**
     * Stays null when the source document has no surplus account; the same holds for the shortage
     * account below.
     */
    @DefaultNull
    private ExternalAccount accountSurplus;

    @DefaultNull
    private ExternalAccount accountShortage;

    protected ExternalInventory()
    {
        super();
    }

    public ExternalInventory(@NotNull final Header header)
    {
        super(ExternalDocumentType.INCOMING_INVENTORY, header);
    }

    private void initializeBy(@NotNull IncomingInventory doc)
    {
        if (doc.getAccountShortage() != null)
            accountShortage = ExternalAccount.toExternal(doc.getAccountShortage());
        if (doc.getAccountSurplus() != null)
            accountSurplus = ExternalAccount.toExternal(doc.getAccountSurplus());

        Map<Product, BigDecimal> evalCosts = null;

        // The product list only narrows the sum query; a product counted on several lines appears
        // several times.
        Collection<Product> allProducts = doc.getItems().stream()
                .map(AbstractProductDocumentItem::getProduct)
                .collect(Collectors.toList());
        // Book sums per store and product at the document date, fetched once for all of the
        // document's stores and read by both passes.
        AmountMap<StoreProductPair, BigDecimal> sumMap = RestoServiceLocator.get(TransactionsDao.class)
                .getTotalDetailedSumByStoresProducts(doc.getDateIncoming(),
                        doc.getAllStores(), allProducts);

        // items for products that have correction transactions
        final Map<Guid, ExternalInventoryItem> transactionItems = Maps.newHashMap();
        // Each transaction becomes its own item. A second transaction for the same product
        // replaces that product's map entry, but both items stay in the list.
        final List<StoreTransactionInfo> transactionInfos = DocumentService.getDocumentTransactions(doc.getId(), null);
        for (StoreTransactionInfo transactionInfo : transactionInfos)
        {
            // The counted amount is the amount before plus the difference, e.g. 10 before and -2
            // difference gives 8; without a before total, only the difference is used.
            ExternalInventoryItem item = new ExternalInventoryItem(transactionInfo.getStore(), transactionInfo.getProduct(),
                    transactionInfo.getTotalAmountBefore() == null ? transactionInfo.getAmount() : transactionInfo.getTotalAmountBefore().add(transactionInfo.getAmount()));
            // The sum lookup is keyed by the transaction's store, the same store the item itself
            // carries.
            StoreProductPair pair = new StoreProductPair(transactionInfo.getStore(), transactionInfo.getProduct());
            // Unit cost is sum over amount under the money strategy, e.g. sum -30 over amount -2
            // gives 15. A null or zero amount skips the division and takes the main store's
            // sliding cost instead.
            if (!DecimalUtils.isNullOrZero(transactionInfo.getAmount())) {
                item.setCostPriceByUnit(DecimalUtils.MATH_MONEY_STRATEGY.divide(transactionInfo.getSum(), transactionInfo.getAmount()));
            } else{
                if (evalCosts == null)
                    evalCosts = StoreService.getNonEstimatedSlidingProductCosts(doc.getDateIncoming(), Arrays.asList(new Store[]{doc.getStore()}));
                item.setCostPriceByUnit(DecimalUtils.guardNulls(evalCosts.get(transactionInfo.getProduct())));
            }
            // With a non-zero amount after amount rounding, the cost price is the book sum plus
            // the correction, e.g. 100 and -30 gives 70. An amount that rounds to zero leaves just
            // the book sum, although the unit-cost test above uses the unrounded amount.
            if (!DecimalUtils.isNullOrZero(DecimalUtils.MATH_AMOUNT_STRATEGY.round(transactionInfo.getAmount()))) {
                item.setCostPrice(sumMap.getAmount(pair).add(transactionInfo.getSum()));
            } else{
                item.setCostPrice(sumMap.getAmount(pair));
            }
            // The difference fields hold the raw transaction amount and sum.
            item.setDiffAmount(transactionInfo.getAmount());
            item.setDiffCost(transactionInfo.getSum());
            // The product id is recorded so the second pass skips this product.
            transactionItems.put(transactionInfo.getProduct().getId(), item);
            items.add(item);
        }

        // remaining products without corrections, amounts summed per product
        Map<Guid, ExternalInventoryItem> itemsWithoutCorrection = Maps.newHashMap();
        // Only lines the document marks for processing are considered.
        for (final IncomingInventoryItem inventoryItem : doc.getItemsToBeProcessed())
        {
            // Any product with a correction is skipped entirely, so its counted lines never become
            // separate items.
            if (transactionItems.containsKey(inventoryItem.getProduct().getId()))
                continue;

            ExternalInventoryItem item = itemsWithoutCorrection.get(inventoryItem.getProduct().getId());
            if (item != null)
            {
                // Repeated lines for a product add their amount to the first item, e.g. 3 and 2
                // give 5; cost fields keep the values set from the first line.
                item.addAmmount(inventoryItem.getAmount());
                continue;
            }
            item = new ExternalInventoryItem(doc.getStore(), inventoryItem.getProduct(), inventoryItem.getAmount());
            if (evalCosts == null)
                evalCosts = StoreService.getNonEstimatedSlidingProductCosts(doc.getDateIncoming(), Arrays.asList(new Store[]{doc.getStore()}));
            BigDecimal evCost = evalCosts.get(inventoryItem.getProduct());
            // A product without a sliding cost gets a unit cost of zero.
            item.setCostPriceByUnit(evCost != null ? evCost : BigDecimal.ZERO);
            StoreProductPair pair = new StoreProductPair(doc.getStore(), inventoryItem.getProduct());
            // Without a correction, the cost price is the plain book sum for the main store.
            item.setCostPrice(sumMap.getAmount(pair));
            items.add(item);
            itemsWithoutCorrection.put(inventoryItem.getProduct().getId(), item);
        }
    }

    public ExternalAccount getAccountSurplus()
    {
        return accountSurplus;
    }

    public void setAccountSurplus(ExternalAccount accountSurplus)
    {
        this.accountSurplus = accountSurplus;
    }

    public ExternalAccount getAccountShortage()
    {
        return accountShortage;
    }

    public void setAccountShortage(ExternalAccount accountShortage)
    {
        this.accountShortage = accountShortage;
    }

    @Nullable
    public static ExternalInventory tryCreateDocument(final @NotNull Header header, @Nullable final AbstractDocument<?> doc)
    {
        if (doc instanceof IncomingInventory)
        {
            ExternalInventory result = new ExternalInventory(header);
            result.initializeBy((IncomingInventory) doc);
            return result;
        }
        else
            return null;
    }
}
