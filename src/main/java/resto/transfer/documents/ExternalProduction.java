/*
 * Turns a production document into an exchange document. Its items are one income row for each
 * produced dish, followed by one outcome row for each ingredient written off for a dish.
 * tryCreateDocument is the entry point. initializeBy takes quantities and full costs from the
 * document's recorded transactions. When the document has no transactions yet,
 * initializeUnprocessed estimates them from recipe breakdowns and store costs. Ingredients are
 * grouped by ingredient–dish pair, so flour used for two different dishes yields two outcome rows.
 */
package resto.transfer.documents;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.EvaluableDecimalValue;
import resto.utils.collect.AmountMap;

/**
 * Документ производства
 *
 */
@DataClass
public class ExternalProduction extends ExternalDocument {

    protected ExternalProduction() {}

    /**
     * Создает документ производства
     * @param header -  заголовок документа
     */
    public ExternalProduction(@NotNull ExternalDocument.Header header) {
        super(ExternalDocumentType.PRODUCTION_DOCUMENT, header);
    }

    /**
     * Инициализация документа данными из документа Resto
     * 
     * @param document
     *            - Resto документ
     */
    private void initializeBy(@NotNull ProductionDocument document) {
        List<ProductionDocumentItem> documentItems = document.getItems();
        // An empty document gets no rows at all, and initializeUnprocessed is not reached either.
        if (documentItems.isEmpty()) {
            return;
        }
        // Transactions are grouped by document item id, which is the key looked up for each item
        // below.
        Map<Guid, List<TransactionInfo>> transactions = TransactionInfo
                .getDocumentTransactionsGrouped(document.getId());
        // A document with no transactions at all is treated as not yet processed, and its costs
        // are estimated instead of summed.
        if (transactions.isEmpty()) {
            initializeUnprocessed(document);
            return;
        }
        // группируем для вычисления сумм "ингредиентов"
        AmountMap<WriteoffProductInfo, BigDecimal> ingredientAmount = AmountMap.empty();
        AmountMap<WriteoffProductInfo, BigDecimal> ingredientSum = AmountMap.empty();
        for (ProductionDocumentItem documentItem : documentItems) {
            List<TransactionInfo> itemTransactions = transactions.get(documentItem.getId());
            // Once a document has transactions, every item must have some; one missing item aborts
            // the whole conversion.
            if (itemTransactions == null) {
                throw RestoException.format("failed find transaction for documentItem: %s", documentItem.getId());
            }
            BigDecimal itemCost = BigDecimal.ZERO;
            ExternalProductionItem externalItem = ExternalProductionItem.toExternal(documentItem);
            for (TransactionInfo transactionInfo : itemTransactions) {
                // Only transactions that isStoreTransactionFrom accepts count. Others add nothing
                // to the ingredients or to the dish cost.
                if (isStoreTransactionFrom(transactionInfo)) {
                    WriteoffProductInfo ingredientToDish = new WriteoffProductInfo(transactionInfo.getProductFrom(),
                            documentItem.getProduct());
                    ingredientAmount.add(ingredientToDish, transactionInfo.getAmountFrom());
                    ingredientSum.add(ingredientToDish, transactionInfo.getSum());
                    // The dish's full cost is the sum of its write-off transaction sums. For
                    // example, 12.50 + 7.50 gives 20.00.
                    itemCost = itemCost.add(transactionInfo.getSum());
                }
            }
            externalItem.setFullCostPrices(itemCost);
            // Dish rows are appended inside this loop, so all of them come before any ingredient
            // row added below.
            items.add(externalItem);
        }
        for (Map.Entry<WriteoffProductInfo, BigDecimal> ingredient : ingredientAmount.getAmounts().entrySet()) {
            ExternalProductionItem externalItem = new ExternalProductionItem();
            externalItem.initOutcome(ingredient.getKey().getWriteoffIngredient(), ingredient.getValue(),
                    document.getStoreFrom());
            externalItem.setTargetDish(ingredient.getKey().getExternalTarget());
            // The ingredient row's full cost is the transaction sum accumulated for this
            // ingredient–dish pair, matching the amount set just above.
            externalItem.setFullCostPrices(ingredientSum.getAmount(ingredient.getKey()));
            items.add(externalItem);
        }
    }

    /**
     * Инициализация документа, по которому еще нет транзакций
     */
    private void initializeUnprocessed(@NotNull ProductionDocument document) {
        Store storeFrom = document.getStoreFrom();
        // Per-product costs at the source store on the incoming date are used to price the dish
        // rows of an unprocessed document. Unlike the processed path, these set cost prices rather
        // than full cost prices.
        Map<Product, EvaluableDecimalValue> evalCosts = StoreService.getIngredientWiseProductCostsForProducts(
                document.getDateIncoming(), document.getStoreFrom(), null, false);
        final AmountMap<WriteoffProductInfo, BigDecimal> ingredientsAmount = AmountMap.empty();
        for (ProductionDocumentItem documentItem : document.getItems()) {
            ExternalProductionItem externalItem = ExternalProductionItem.toExternal(documentItem);
            EvaluableDecimalValue evCost = evalCosts.get(documentItem.getProduct());
            // A dish missing from the cost map gets zero instead of null.
            externalItem.setCostPrices(evCost != null ? evCost.toBigDecimal() : BigDecimal.ZERO);
            // The ingredient breakdown of the dish at the source store on the document date,
            // taking the item's size and amount factor.
            AmountMap<Product, BigDecimal> amountMap = ExternalStoreDocumentItem.getIngredientsForStore(
                    documentItem.getProduct(), documentItem.getProductSize(), documentItem.getAmountFactor(),
                    document.getDateIncoming(), storeFrom);
            for (Map.Entry<Product, BigDecimal> ingredient : amountMap.getAmounts().entrySet()) {
                WriteoffProductInfo ingredientToDish = new WriteoffProductInfo(ingredient.getKey(),
                        documentItem.getProduct());
                // Values for the same ingredient–dish pair coming from several items are summed
                // into one key.
                ingredientsAmount.add(ingredientToDish, documentItem.getAmount().multiply(ingredient.getValue()));
            }
            items.add(externalItem);
        }
        // Ingredient rows are priced separately from dishes, using these costs from the source
        // store on the same date.
        Map<Product, BigDecimal> evalCostsIngredients = StoreService.getNonEstimatedSlidingProductCosts(
                document.getDateIncoming(), Lists.newArrayList(document.getStoreFrom()));
        for (Map.Entry<WriteoffProductInfo, BigDecimal> ingredient : ingredientsAmount.getAmounts().entrySet()) {
            ExternalProductionItem externalItem = new ExternalProductionItem();
            externalItem.initOutcome(ingredient.getKey().getWriteoffIngredient(), ingredient.getValue(), storeFrom);
            externalItem.setTargetDish(ingredient.getKey().getExternalTarget());
            externalItem.setCostPrices(evalCostsIngredients.get(ingredient.getKey().getWriteoffIngredient()));
            items.add(externalItem);
        }

    }

    /**
     * Пытается создать документ производства на основе <code>doc</code>
     * 
     * @param header -  заголовок документа
     * @param doc - документ, на основе которого будет создан результирующий
     * @return созданный документ, или <code>null</code>, если <code>doc</code>
     *         имеет не тот тип
     */
    @Nullable
    public static ExternalProduction tryCreateDocument(@NotNull ExternalDocument.Header header,
            AbstractDocument<?> doc) {
        // Any other document type gives null and no document is built.
        if (doc instanceof ProductionDocument) {
            final ExternalProduction result = new ExternalProduction(header);
            result.initializeBy((ProductionDocument) doc);
            return result;
        }
        return null;
    }

}
