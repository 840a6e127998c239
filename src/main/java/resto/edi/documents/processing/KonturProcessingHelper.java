/*
 * Links lines of incoming supplier documents, called ORDERSP and DESADV in the log text, back to
 * lines of a stored EDI order and resolves their products. Candidate lines are first narrowed by
 * saved buyer code and optionally by supplier code. The link methods try the document's order-line
 * number before falling back on those candidates. The product methods take the first candidate or,
 * for supplier products, search the seller's price list. All methods are static and share only the
 * logger.
 */
package resto.edi.documents.processing;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

public class KonturProcessingHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    protected static Collection<EdiOrderItem> getMatchedItemsByNativeProduct(@Nullable String internalBuyerCode, @NotNull EdiOrderDocument order) {

        // Only lines with a non-null saved internal code can match, so a null internalBuyerCode
        // always yields an empty list; code "A1" against lines saved as "A1", null, "A1" keeps the
        // first and third, in item order.
        List<EdiOrderItem> ediOrderItems = order.getItems().stream()
                .filter(
                        item -> (item.getSavedInternalProductCode() != null)
                                && Objects.equals(item.getSavedInternalProductCode(), internalBuyerCode))
                .collect(Collectors.toList());

        // Several matches are only logged; all are still returned and the caller chooses among
        // them.
        if (ediOrderItems.size() > 1) {
            LOG.info(String.format("Determined several items in order: %s. ", ediOrderItems));
        }

        return ediOrderItems;
    }

    @NotNull
    protected static Collection<EdiOrderItem> getMatchedItemsByNativeAndSupplierProduct(@Nullable String internalBuyerCode, @Nullable String internalSupplierCode, @NotNull EdiOrderDocument order) {

        // Narrows the buyer-code matches by saved external code; Objects.equals lets a null
        // internalSupplierCode keep exactly the lines whose external code is also null.
        List<EdiOrderItem> ediOrderItems = getMatchedItemsByNativeProduct(internalBuyerCode, order).stream()
                .filter(
                        item -> Objects.equals(item.getSavedExternalProductCode(), internalSupplierCode))
                .collect(Collectors.toList());

        if (ediOrderItems.size() > 1) {
            LOG.info(String.format("Determined several items in order: %s. ", ediOrderItems));
        }

        return ediOrderItems;
    }


    @Nullable
    protected static EdiOrderItem linkOrderItem(int num,
                                                @Nullable BigInteger orderLineNumber,
                                                @Nullable String internalBuyerCode,
                                                @Nullable String internalSupplierCode,
                                                @NotNull EdiOrderDocument order,
                                                Collection<EdiOrderItem> matchedItems) {
        // An explicit order line number wins whenever it names an existing item, and the candidate
        // list is then ignored entirely.
        if (orderLineNumber != null) {
            EdiOrderItem orderItem = order.getItemByNum(orderLineNumber.intValue());
            if (orderItem != null) {
                return orderItem;
            }
        }
        // Logged on every fallback, including a null line number, even if the code match below
        // succeeds.
        LOG.info(String.format(
                "Unable to link ORDERSP item to ORDERS item by orderLineNumber: ORDERSP itemNum = %d, ORDERSP orderItemNum = %s, order = %s",
                num, orderLineNumber, order));

        if (matchedItems.isEmpty()) {
            LOG.info(String.format(
                    "Unable to link ORDERSP item to ORDERS item by buyer/supplier code. There are no matching ediOrderItems: ORDERSP itemNum = %d, internalBuyerCode=%s, internalSupplierCode=%s, order = %s",
                    num, internalBuyerCode, internalSupplierCode, order));
        }

        // Confirmed candidates are skipped; with two unconfirmed matches the earlier one in
        // iteration order is returned on every call until its status changes.
        for (EdiOrderItem matchedItem : matchedItems) {
            if (matchedItem.getStatus() == EdiOrderItemStatus.NOT_CONFIRMED) {
                return matchedItem;
            }
        }
        // Also reached with an empty candidate list, in which case both the info message above and
        // this warning are written.
        LOG.warn.format(
                "Unable to link ORDERSP item to ORDERS item by buyer/supplier code. There are no not confirmed matching ediOrderItems: ORDERSP itemNum = %d, internalBuyerCode=%s, internalSupplierCode=%s, order = %s",
                num, internalBuyerCode, internalSupplierCode, order);
        return null;
    }

    /**
     * Same line-number-first lookup as linkOrderItem, but the code fallback ignores item status
     * and accepts only a single unambiguous candidate.
     */
    @Nullable
    protected static EdiOrderItem linkOrderItemForInvoice(int num,
                                                @Nullable BigInteger orderLineNumber,
                                                @Nullable String internalBuyerCode,
                                                @Nullable String internalSupplierCode,
                                                @NotNull EdiOrderDocument order,
                                                Collection<EdiOrderItem> matchedItems) {
        if (orderLineNumber != null) {
            EdiOrderItem orderItem = order.getItemByNum(orderLineNumber.intValue());
            if (orderItem != null) {
                return orderItem;
            }
        }
        LOG.info(String.format(
                "Unable to link DESADV item to ORDERS item by orderLineNumber: DESADV itemNum = %d, DESADV orderItemNum = %s, order = %s",
                num, orderLineNumber, order));

        if (matchedItems.isEmpty()) {
            LOG.info(String.format(
                    "Unable to link DESADV item to ORDERS item by buyer/supplier code. There are no matching ediOrderItems: DESADV itemNum = %d, internalBuyerCode=%s, internalSupplierCode=%s, order = %s",
                    num, internalBuyerCode, internalSupplierCode, order));
        }
        else if (matchedItems.size() > 1) {
            LOG.info(String.format(
                    "Unable to link DESADV item to ORDERS item by buyer/supplier code. More then one matched ediOrderItems: DESADV itemNum = %d, internalBuyerCode=%s, internalSupplierCode=%s, order = %s, matched items: [%s]",
                    num, internalBuyerCode, internalSupplierCode, order, matchedItems));
        } else {
            // Exactly one candidate is returned whatever its status; zero or two or more
            // candidates fall through to null.
            return matchedItems.iterator().next();
        }

        return null;
    }

    @NotNull
    protected static Product getNativeProduct(@Nullable String internalBuyerCode, @NotNull EdiOrderDocument order, @NotNull Collection<EdiOrderItem> matchedItems) {
        // Unlike the supplier-product lookup, no candidate here is an error: the caller gets an
        // EdiDocumentException naming the buyer code and document number instead of null.
        if (matchedItems.isEmpty()) {
            throw new EdiDocumentException(
                    order,
                    LocalizationUtil.getMessage(RestoServerErrors.FailedToDetermineNativeProduct,
                            new Object[]{internalBuyerCode, order.getDocumentNumber(), BrandInfo.BRAND}));
        }
        // With several candidates, the first in iteration order supplies the product.
        return matchedItems.iterator().next().getProduct();
    }

    @Nullable
    protected static Product getSupplierProduct(@Nullable String internalSupplierCode, @NotNull EdiOrderDocument order, @NotNull Collection<EdiOrderItem> matchedItems) {
        // A matched order line takes precedence over the price list even if its supplier product
        // is null, which is then returned as is.
        if (!matchedItems.isEmpty()) {
            return matchedItems.iterator().next().getSupplierProduct();
        }

        // Если не удалось найти товар по связи с заказом, будем искать его в прайсе поставщика
        User supplier = order.getSeller();
        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        // Uses the seller's price list in force on the order's incoming date; with none, the
        // result is null.
        SupplierPriceList pricelist = priceListTable.getByDate(supplier, order.getDateIncoming());
        if (pricelist == null) {
            return null;
        }

        for (SupplierPriceListItem item : pricelist.getItems()) {
            // Compares each supplier product's num with the code; the first equal entry wins, and
            // a null code matches only a null num.
            if (Objects.equals(item.getSupplierProduct().getNum(), internalSupplierCode)) {
                return item.getSupplierProduct();
            }
        }
        return null;
    }
}
