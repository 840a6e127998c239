/*
 * Sells an outgoing invoice at the store cost of its goods on the invoice date. prepareInvoice
 * always marks the invoice for recalculation by cost and, unless it is already processed, builds
 * its pricing. Items become product-size-store keys, and StoreService supplies a unit cost per
 * key. toItemCosts multiplies each unit cost by the item amount. DocumentService turns these line
 * costs into pricing, which recomputePricesByCost applies.
 */
package resto.back.store.outgoingInvoice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductSizeStoreKey;
import resto.back.store.StoreService;
import resto.db.Guid;
import resto.utils.EvaluableDecimalValue;

/**
 * Продажа по себестоимости на дату продажи.
 */
class OutgoingInvoiceByCostPricesSeller extends OutgoingInvoiceSellerBase {

    /**
     * <br>Проставляет у продажи признак пересчета по ценам прихода
     * и, если продажа не проведена, пересчитывает цены маркировок по стоимости.
     *
     * @param outgoingInvoice продажа
     *
     * @see #getEvaluatedPricingInfos
     */
    @Override
    protected void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice) {

        // The flag is set even for processed invoices, overriding the false value the base class
        // sets just before calling this method.
        outgoingInvoice.setRecalculateSumByCost(true);
        // у проведённой продажи не нужно менять цены
        if (outgoingInvoice.getStatus() != DocumentStatus.PROCESSED) {
            // Pricing uses the invoice's own pricing parameters, which the base class has already
            // dated to the invoice date.
            Map<Guid, PricingInfo> prices = getEvaluatedPricingInfos(outgoingInvoice);
            outgoingInvoice.recomputePricesByCost(prices);
        }
    }

    /**
     * Получить пересчитанные цены для маркировок в продаже
     *
     * @param outgoingInvoice продажа
     *
     * @return цена пересчитанная по стоимости товара
     *
     * @see StoreService#getCostPricesByDateForPairs
     *
     */
    private Map<Guid, PricingInfo> getEvaluatedPricingInfos(OutgoingInvoice outgoingInvoice) {

        // Collecting into a set means StoreService is asked once per distinct key, even when
        // several lines share store, product, size and factor.
        Set<ProductSizeStoreKey> productKeys = outgoingInvoice
                .getItems()
                .stream()
                .map(item -> getKeyOfItem(item))
                .collect(Collectors.toSet());

        // стоимость
        Map<ProductSizeStoreKey, EvaluableDecimalValue> costPrices = StoreService.getCostPricesByDateForPairs(productKeys, outgoingInvoice.getDateIncoming(), false);

        Map<Guid, BigDecimal> itemCosts = toItemCosts(outgoingInvoice.getItems(), costPrices);

        // цена
        return DocumentService.getDocumentItemsPricing(outgoingInvoice, outgoingInvoice.getPricingParameters(), itemCosts);
    }

    /**
     *
     * @param items маркировки продажи
     * @param costPrices мапа Продукт-Магазин = Стоимость
     *
     * @return мапа Идентификатор маркировки = Стоимость
     *
     * @see #getEvaluatedPricingInfos(resto.back.store.OutgoingInvoice)
     */
    private Map<Guid, BigDecimal> toItemCosts(List<OutgoingInvoiceItem> items, Map<ProductSizeStoreKey, EvaluableDecimalValue> costPrices) {
        Map<Guid, BigDecimal> itemCosts = new HashMap<>();
        for (OutgoingInvoiceItem item : items) {
            EvaluableDecimalValue costPrice = costPrices.get(getKeyOfItem(item));
            if (costPrice != null) {
                // Line cost is unit cost times amount, e.g. 12.5 × 4 = 50; items whose key has no
                // cost price get no entry in the map at all.
                itemCosts.put(item.getId(), costPrice.toBigDecimal().multiply(item.getAmount()));
            }
        }
        return itemCosts;
    }

    /**
     * @return ProductSizeStoreKey
     *
     * @see #toItemCosts(List, Map)
     */
    private ProductSizeStoreKey getKeyOfItem(OutgoingInvoiceItem item) {
        // The amount factor is part of the key, so the same product and size with different
        // factors are costed separately.
        return ProductSizeStoreKey.of(item.getStore(), item.getProduct(), item.getProductSize(), item.getAmountFactor());
    }

    public OutgoingInvoiceByCostPricesSeller(PricingParameters pricingParameters) {
        super(pricingParameters);
    }
}
