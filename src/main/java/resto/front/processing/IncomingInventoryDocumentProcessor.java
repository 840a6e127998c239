/*
 * Builds incoming inventory documents from sale events and normalises inventory documents received
 * from the front. A product whose assembly chart at the document date has the ASSEMBLE strategy
 * for the store is counted on a first-step item. The chart's products, scaled by the added amount,
 * are added into the document's disassembled-product map and mirrored as disassembled second-step
 * items. Any other product is a plain second-step item summed per product. createNewItem and
 * updateItem share createOrUpdateItem, while processDocumentFromFront rebuilds a whole front
 * document through the same first-step path.
 */
package resto.front.processing;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryFirstStepItem;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInventoryStep;
import resto.back.store.InventoryItemStatus;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.db.DataClass;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

@DataClass
public class IncomingInventoryDocumentProcessor extends AbstractStoreDocumentProcessor<IncomingInventoryHeader, ItemSaleEvent,
        IncomingInventoryItem, IncomingInventory> {
    @Override
    public IncomingInventoryHeader getHeader(ItemSaleEvent event) {
        // TODO: правильно ли здесь задавать дату прихода?
        return new IncomingInventoryHeader(SessionWriteoffHelper.calculateDateIncoming(event, getDocumentType()),
                event.getConception(), event.getOrRetrieveStore(), event.getSessionId());
    }

    @Override
    public @NotNull
    IncomingInventory createNewDocumentSpecific(IncomingInventoryHeader header) {
        // New documents start at the second step, with the surplus and shortage accounts taken
        // from the current cafe setup.
        return new IncomingInventory("", DateUtils.toDate(header.getDateIncoming()),
                IncomingInventoryStep.SECOND, header.getStore(),
                CafeSetup.getCafe().getAccounts().getInventorySurplus(),
                CafeSetup.getCafe().getAccounts().getInventoryShortage());
    }

    @Override
    public IncomingInventoryItem createNewItem(IncomingInventory document, ItemStub stub) {
        // A null item makes the helpers look for an existing item of the same product before
        // creating one.
        return createOrUpdateItem(document, null, stub.getProduct(), stub.getAmount());
    }

    @Override
    public void updateItem(IncomingInventoryItem item, ItemStub stub) {
        createOrUpdateItem(item.getInventory(), item, stub.getProduct(), stub.getAmount());
    }

    private IncomingInventoryItem createOrUpdateItem(IncomingInventory document, @Nullable IncomingInventoryItem item,
                                                     Product product, BigDecimal addAmount) {
        // With no chart for the product at the document date, the product takes the plain
        // second-step path.
        PreparedAssemblyChart chart = PreparedAssemblyChartTable.getInstance().getByDate(product,
                document.getDateIncoming());
        if (chart != null
                && chart.getWriteoffStrategyFor(document.getStore()) == ProductWriteoffStrategy.ASSEMBLE) {
            // An existing item is viewed as a first-step item for the update, and the result is
            // converted back to a second-step item.
            var item1 = item == null ? null : item.toFirstStep();
            return createOrUpdateFirstStepItem(document, item1, product, addAmount,
                    chart).toSecondStep();
        } else {
            return createOrUpdateSecondStepItem(document, item, product, addAmount);
        }
    }

    private IncomingInventoryFirstStepItem createOrUpdateFirstStepItem(IncomingInventory document,
                                                                       @Nullable IncomingInventoryFirstStepItem item,
                                                                       Product product, BigDecimal addAmount,
                                                                       PreparedAssemblyChart chart) {
        // With no item given, a non-disassembled first-step item of the same product is reused;
        // failing that, a zero-count item with status NEW is created.
        if (item == null) {
            item = tryFindFirstStepItemByProduct(product, document.getItemsFirstStep());
            if (item == null) {
                item = document.addFirstStepItem(product, BigDecimal.ZERO);
                item.setStatus(InventoryItemStatus.NEW);
            }
        }

        // Count, amount and actual amount are all set to the same running total: a count of 2 plus
        // an added 3 gives 5 for all three.
        BigDecimal newAmount = item.getCount().add(addAmount);
        item.setCount(newAmount);
        item.setAmount(newAmount);
        item.setCurrentActualAmount(newAmount);

        // Chart products are scaled by the added amount only and then summed with the totals
        // already stored. For example, a chart entry of 0.2 with an added 3 gives 0.6, and an
        // existing 1.0 makes 1.6.
        AmountMap<Product, BigDecimal> disassembleAmountMap = chart.getProductsMapFor(document.getStore())
                .multiply(addAmount)
                .addAll(document.getDisassembledProducts());
        // The document map is overwritten with the totals, so it always holds the accumulated
        // disassembled amounts.
        document.getDisassembledProducts().putAll(disassembleAmountMap.getAmounts());

        // The map is consumed here, since matched entries are removed from it.
        recomputeDisassembledAmounts(document, disassembleAmountMap);

        return item;
    }

    private void recomputeDisassembledAmounts(IncomingInventory document,
                                              AmountMap<Product, BigDecimal> disassembleAmountMap) {
        // Existing disassembled items take the new total, and keys matched with a positive total
        // are dropped from the map, so the loop below adds items only for the keys still left.
        for (IncomingInventoryItem item : document.getItems()) {
            if (item.isDisassembled()) {
                Product key = item.getProduct();
                BigDecimal amount = disassembleAmountMap.getAmount(key);
                if (DecimalUtils.isNotNullAndPositive(amount)) {
                    item.setAmount(amount);
                    item.setCount(amount);
                    item.setCurrentActualAmount(amount);
                    disassembleAmountMap.remove(key);
                }
            }
        }
        for (Product key : disassembleAmountMap.getKeys()) {
            BigDecimal amount = disassembleAmountMap.getAmount(key);
            addItem(document, key, amount, true);
        }
    }

    private IncomingInventoryItem createOrUpdateSecondStepItem(IncomingInventory document,
                                                               @Nullable IncomingInventoryItem item, Product product,
                                                               BigDecimal addAmount) {
        // A disassembled item is never incremented here; the plain item of the same product is
        // searched for instead.
        if (item == null || item.isDisassembled()) {
            item = tryFindSecondStepItemByProduct(product, document.getItems());
        }
        if (item == null) {
            item = addItem(document, product, addAmount, false);
        } else {
            // Count and amount grow by the added amount, and the actual amount follows the amount.
            item.setCount(item.getCount().add(addAmount));
            item.setAmount(item.getAmount().add(addAmount));
            item.setCurrentActualAmount(item.getAmount());
        }
        return item;
    }

    private IncomingInventoryItem addItem(IncomingInventory document, Product product, BigDecimal amount,
                                          boolean disassembled) {
        // Every added item starts as NEW with count and actual amount equal to its amount, and is
        // flagged as disassembled or plain.
        IncomingInventoryItem item = document.addOrderedItem(product, amount);
        item.setCount(amount);
        item.setCurrentActualAmount(amount);
        item.setStatus(InventoryItemStatus.NEW);
        item.setDisassembled(disassembled);
        return item;
    }

    @Nullable
    private static IncomingInventoryItem tryFindSecondStepItemByProduct(Product product,
                                                                        List<IncomingInventoryItem> items) {
        // Only plain items match, and the first one in list order wins.
        return items.stream()
                .filter(item -> !item.isDisassembled() && product.equals(item.getProduct()))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private static IncomingInventoryFirstStepItem tryFindFirstStepItemByProduct(
            Product product, List<IncomingInventoryFirstStepItem> items) {
        // Disassembled first-step items are skipped, so only the first plain entry for the product
        // is reused.
        return items.stream()
                .filter(item -> !item.isDisassembled() && product.equals(item.getProduct()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public @NotNull DocumentType getDocumentType() {
        return DocumentType.INCOMING_INVENTORY;
    }

    @Override
    public boolean isZeroItemsAllowed() {
        return true;
    }

    @Override
    public boolean isNdsSupported() {
        return false;
    }

    @Override
    public void processDocumentFromFront(IncomingInventory inventory) {
        // The parent's processing runs first; the accounts are then replaced with those of the
        // current cafe setup.
        super.processDocumentFromFront(inventory);

        inventory.setAccountSurplus(CafeSetup.getCafe().getAccounts().getInventorySurplus());
        inventory.setAccountShortage(CafeSetup.getCafe().getAccounts().getInventoryShortage());

        //документ из фронта всегда сразу содержит данные второго шага
        inventory.setCurrentStep(2);

        // The items are copied before clearing, because each one is re-added below through the
        // plain or assembled path.
        List<IncomingInventoryItem> items = Lists.newArrayList(inventory.getItems());
        inventory.clearItems();

        PreparedAssemblyChartTable chartTable = PreparedAssemblyChartTable.getInstance();
        Date dateIncoming = inventory.getDateIncoming();

        // The first-step items and the disassembled map are rebuilt only from the front items, so
        // stale entries cannot add up twice.
        inventory.getItemsFirstStep().clear();
        inventory.getDisassembledProducts().clear();

        for (IncomingInventoryItem item : items) {
            Product product = item.getProduct();
            PreparedAssemblyChart chart = chartTable.getByDate(product, dateIncoming);
            if (chart != null
                    && chart.getWriteoffStrategyFor(inventory.getStore()) == ProductWriteoffStrategy.ASSEMBLE) {
                IncomingInventoryFirstStepItem firstStepItem = item.toFirstStep();
                // The largest of count, amount and actual amount is used, with nulls ordered
                // lowest: count 0, amount 4 and actual 3 give 4.
                BigDecimal count = Ordering.natural().nullsFirst().max(
                        firstStepItem.getCount(),
                        firstStepItem.getAmount(),
                        firstStepItem.getCurrentActualAmount());
                // The item is zeroed before re-adding, so createOrUpdateFirstStepItem adds the
                // full count once and builds the disassembled entries from it.
                firstStepItem.setCount(BigDecimal.ZERO);
                firstStepItem.setAmount(BigDecimal.ZERO);
                firstStepItem.setCurrentActualAmount(BigDecimal.ZERO);
                inventory.getItemsFirstStep().add(firstStepItem);

                // The rebuilt first-step item is marked SAVE, unlike the plain items below, which
                // are marked NEW.
                createOrUpdateFirstStepItem(inventory, firstStepItem, product, count,
                        chart)
                        .setStatus(InventoryItemStatus.SAVE);
            } else {
                item.setStatus(InventoryItemStatus.NEW);
                inventory.addOrderedItem(item);
            }
        }
    }
}
