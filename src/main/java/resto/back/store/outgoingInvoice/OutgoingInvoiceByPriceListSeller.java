/*
 * Prices an outgoing invoice from the price list in force on its date. prepareInvoice gathers the
 * departments of all the invoice's stores and its products, then loads the matching price list
 * entries in one call. It picks a unit price per line by the buyer's price category and multiplies
 * it by the amount. DocumentService turns these line costs into pricing, which
 * recomputePricesByCost then applies. getPriceForCategoryOrBaseOrDefault holds the fallback order
 * between category price, base price and product default.
 */
package resto.back.store.outgoingInvoice;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentService;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.PricingInfo;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;

class OutgoingInvoiceByPriceListSeller extends OutgoingInvoiceSellerBase {

    public OutgoingInvoiceByPriceListSeller(PricingParameters pricingParameters) {
        super(pricingParameters);
    }

    @Override
    protected void prepareInvoice(@NotNull OutgoingInvoice outgoingInvoice) {
        List<DepartmentEntity> departments = outgoingInvoice.getAllStores().stream()
                .map(s -> s.getDepartment())
                .collect(Collectors.toList());
        Set<Product> products = outgoingInvoice.getItems().stream()
                .map(i -> i.getProduct())
                .collect(Collectors.toSet());

        final Map<PriceListItemKey, PriceListItem> prices = PriceListTable.getInstance()
                .getPriceListItemsBy(outgoingInvoice.getDateIncoming(), departments, products, false);

        Map<Guid, BigDecimal> itemsCosts = Maps.newHashMapWithExpectedSize(outgoingInvoice.getItems().size());
        // The buyer is the invoice's supplier field; without it no price category can be chosen,
        // and the whole sale stops with a displayable error.
        if (outgoingInvoice.getSupplier() == null) {
            throw DisplayableException.error(RestoServerErrors.OutgoingInvoice_buyer_is_missing);
        }
        final ClientPriceCategory priceCategory = outgoingInvoice.getSupplier().getPriceCategory();
        for(OutgoingInvoiceItem item : outgoingInvoice.getItems()) {
            // Each line is looked up by its own store's department, product and size, with null as
            // the last key component.
            PriceListItemKey key = new PriceListItemKey(item.getStore().getDepartment(), item.getProduct(), item.getProductSize(), null);
            final PriceListItem priceListItem = prices.get(key);
            BigDecimal price = DecimalUtils.guardNulls(getPriceForCategoryOrBaseOrDefault(priceCategory, priceListItem, item.getProduct()));
            // A line with no resolved price goes through guardNulls; otherwise, e.g., price 150
            // and amount 2 give a line cost of 300.
            itemsCosts.put(item.getId(), price.multiply(item.getAmount()));
        }

        Map<Guid, PricingInfo> pricingInfos = DocumentService.getDocumentItemsPricing(outgoingInvoice,
                getPricingParameters(), itemsCosts);
        outgoingInvoice.recomputePricesByCost(pricingInfos);
    }

    /**
     * Returns null when nothing applies. When a price list entry exists and there is no category,
     * the base price is used if the entry is included. A category flagged true uses its category
     * price, and one flagged false yields no price even if the base is included. An unflagged
     * category falls back to the base price. Without an entry, the product's default sale price is
     * used only when the product is included in the menu by default.
     */
    @Nullable
    private BigDecimal getPriceForCategoryOrBaseOrDefault(@Nullable ClientPriceCategory category,
                                                          @Nullable PriceListItem item,
                                                          @NotNull Product product) {
        BigDecimal price = null;
        if (item != null) {
            if (category == null) {
                if (item.isIncluded()) {
                    price = getBasePriceOfIncludedItem(item);
                }
            } else {
                final Boolean isIncludedForCategory = item.getIncludeForCategories().get(category);
                if (isIncludedForCategory != null) {
                    if (isIncludedForCategory) {
                        final BigDecimal priceForCategory = item.getPricesForCategories().get(category);
                        if (priceForCategory == null) {
                            // An included flag without a price aborts the sale rather than falling
                            // through to a null price.
                            throw RestoException.format("Price list item %s has its 'included' flag for category %s turned on, but doesn't have its price set.", item.getId(), category);
                        }
                        price = priceForCategory;
                    }
                } else {
                    if (item.isIncluded()) {
                        price = getBasePriceOfIncludedItem(item);
                    }
                }
            }
        } else {
            if (product.isDefaultIncludedInMenu()) {
                price = product.getDefaultSalePrice();
            }
        }
        return price;
    }

    private BigDecimal getBasePriceOfIncludedItem(@NotNull PriceListItem item) {
        if (item.getPrice() == null) {
            throw RestoException.format("Price list item %s has its 'included' flag turned on, but doesn't have its price set.", item.getId());
        }
        return item.getPrice();
    }
}
