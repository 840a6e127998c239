/*
 * Builds the deviations report of internal purchases: for each line of a production order it
 * shows what was shipped on it (internal transfers and outgoing invoices linked to the order, and
 * the incoming invoices mirrored from those invoices) and how far the last known amount, the
 * received one if any, differs from the ordered amount. A line that nothing was shipped on gets
 * one row with the whole ordered amount missing.
 */
package resto.edi.deviationsreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.InternalTransfer;
import resto.back.store.OutgoingInvoice;
import resto.chain.production.ProductionOrderDocument;
import resto.chain.production.ProductionOrderItem;
import resto.chain.production.ProductionOrderLinkedDocument;
import resto.db.Guid;
import resto.utils.DecimalUtils;

public class PurchasesDeviationsInternalReportBuilder {

    /**
     * This constant turns the ratio of deviation to ordered amount into a percentage.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * The list passed in is kept, not copied. Each build call walks it again, so changes made to
     * the list show up in later builds.
     */
    @NotNull
    private final List<ProductionOrderDocument> orders;

    public PurchasesDeviationsInternalReportBuilder(@NotNull List<ProductionOrderDocument> orders) {
        this.orders = orders;
    }

    /**
     * @param deviationFilter null - все строки; с AMOUNT - только строки с отклонением по количеству
     */
    @NotNull
    public List<PurchasesDeviationsReportInternalItem> build(@Nullable Set<OrderDeviationType> deviationFilter) {
        // Only AMOUNT narrows the rows. For example, the filter {PRICE} keeps every row, while
        // {AMOUNT, PRICE} keeps only rows whose deviation is not zero.
        boolean onlyAmountDeviations = !OrderDeviationType.isEmpty(deviationFilter) && deviationFilter.contains(OrderDeviationType.AMOUNT);
        List<PurchasesDeviationsReportInternalItem> result = new ArrayList<>();
        for (ProductionOrderDocument order : orders) {
            // The linked documents are loaded once per order and reused for every item of that
            // order.
            List<ProductionOrderLinkedDocument> linkedDocuments = order.getLinkedDocuments(false);
            for (ProductionOrderItem item : order.getItems()) {
                for (PurchasesDeviationsReportInternalItem row : buildItemRows(order, item, linkedDocuments)) {
                    // Under the AMOUNT filter, a row is dropped when the actual amount equals the
                    // ordered amount: ordered 10 and received 10 gives a deviation of 0, so that
                    // row is removed. An unshipped line (actual 0, ordered 10) gives -10 and is
                    // kept.
                    if (!onlyAmountDeviations || !DecimalUtils.isNullOrZero(row.getDeviationAmount())) {
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    @NotNull
    private static List<PurchasesDeviationsReportInternalItem> buildItemRows(@NotNull ProductionOrderDocument order,
                                                                             @NotNull ProductionOrderItem item,
                                                                             @NotNull Collection<ProductionOrderLinkedDocument> linkedDocuments) {
        List<PurchasesDeviationsReportInternalItem> rows = new ArrayList<>();
        // Each linked internal transfer or outgoing invoice that holds the item's product in the
        // same container yields one row. Linked documents of any other type add nothing.
        for (ProductionOrderLinkedDocument linkedDocument : linkedDocuments) {
            if (linkedDocument instanceof InternalTransfer) {
                InternalTransfer transfer = (InternalTransfer) linkedDocument;
                BigDecimal transferAmount = getAmount(transfer, item);
                if (transferAmount != null) {
                    // A transfer has no receiving document, so the transferred amount is also the
                    // actual amount the deviation is measured from.
                    rows.add(newRow(order, item, transfer.getId(), transfer.getDocumentNumber(), transferAmount,
                            null, null, null, null, null, null, transferAmount));
                }
            } else if (linkedDocument instanceof OutgoingInvoice) {
                OutgoingInvoice outgoingInvoice = (OutgoingInvoice) linkedDocument;
                BigDecimal outgoingAmount = getAmount(outgoingInvoice, item);
                if (outgoingAmount != null) {
                    // The incoming invoice is loaded separately for every order item that the
                    // outgoing invoice contains, so one invoice may be fetched several times per
                    // order.
                    IncomingInvoice incomingInvoice = getIncomingInvoice(outgoingInvoice);
                    BigDecimal incomingAmount = incomingInvoice == null ? null : getAmount(incomingInvoice, item);
                    // The actual amount prefers the received quantity and falls back to the
                    // shipped one. For example, ordered 10, shipped 12 and received 11 gives a
                    // deviation of 1 (10%). With no incoming invoice, or one without the product,
                    // 12 is used, giving 2 (20%).
                    rows.add(newRow(order, item, null, null, null,
                            outgoingInvoice.getId(), outgoingInvoice.getDocumentNumber(), outgoingAmount,
                            incomingInvoice == null ? null : incomingInvoice.getId(),
                            incomingInvoice == null ? null : incomingInvoice.getDocumentNumber(),
                            incomingAmount,
                            incomingAmount != null ? incomingAmount : outgoingAmount));
                }
            }
        }
        // An actual amount of zero makes the deviation equal to minus the ordered amount, and the
        // percentage -100 whenever the ordered amount is not zero.
        if (rows.isEmpty()) {
            // по строке заказа ничего не отгружено
            rows.add(newRow(order, item, null, null, null, null, null, null, null, null, null, BigDecimal.ZERO));
        }
        return rows;
    }

    @NotNull
    private static PurchasesDeviationsReportInternalItem newRow(@NotNull ProductionOrderDocument order,
                                                                @NotNull ProductionOrderItem item,
                                                                @Nullable Guid internalTransferId,
                                                                @Nullable String internalTransferNum,
                                                                @Nullable BigDecimal internalTransferAmount,
                                                                @Nullable Guid outgoingInvoiceId,
                                                                @Nullable String outgoingInvoiceNum,
                                                                @Nullable BigDecimal outgoingAmount,
                                                                @Nullable Guid incomingInvoiceId,
                                                                @Nullable String incomingInvoiceNum,
                                                                @Nullable BigDecimal incomingAmount,
                                                                @NotNull BigDecimal actualAmount) {
        BigDecimal orderAmount = item.getAmount();
        // The deviation is actual minus ordered, so a negative value means less arrived than was
        // ordered. For example, ordered 8 and actual 6 gives -2, and then -2 × 100 / 8 = -25
        // percent.
        BigDecimal deviationAmount = actualAmount.subtract(orderAmount);
        // A zero or null ordered amount yields no percentage, so the division is never tried;
        // rounding of the quotient follows DEFAULT_DECIMAL_STRATEGY.
        BigDecimal deviationPercent = DecimalUtils.isNullOrZero(orderAmount)
                ? null
                : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(deviationAmount.multiply(HUNDRED), orderAmount);
        // An order without a target department makes requireNonNull throw with the message
        // "departmentTo". That aborts the whole build, not only this row.
        return new PurchasesDeviationsReportInternalItem(
                order.getId(),
                order.getDocumentNumber(),
                order.getDateIncoming(),
                order.getStoreFrom(),
                order.getSupplier(),
                Objects.requireNonNull(order.getDepartmentTo(), "departmentTo"),
                item.getProduct(),
                orderAmount,
                item.getContainerId(),
                internalTransferId,
                internalTransferNum,
                internalTransferAmount,
                outgoingInvoiceId,
                outgoingInvoiceNum,
                outgoingAmount,
                incomingInvoiceId,
                incomingInvoiceNum,
                incomingAmount,
                deviationAmount,
                deviationPercent);
    }

    /**
     * Количество продукта строки заказа (с той же фасовкой) в документе; null, если продукта в документе нет.
     */
    @Nullable
    private static BigDecimal getAmount(@NotNull AbstractDocument<? extends AbstractProductWithUnitDocumentItem> document,
                                        @NotNull ProductionOrderItem orderItem) {
        // The amount starts as null so that "product not in the document" stays distinct from an
        // amount of zero. Several lines with the same product and container are summed: 3 and 2
        // give 5.
        BigDecimal amount = null;
        for (AbstractProductWithUnitDocumentItem item : document.getItems()) {
            // Containers are matched with Objects.equals, so an order item without a container
            // matches only document lines without one.
            if (Objects.equals(item.getProduct(), orderItem.getProduct())
                    && Objects.equals(item.getContainerId(), orderItem.getContainerId())) {
                amount = amount == null ? item.getAmount() : amount.add(item.getAmount());
            }
        }
        return amount;
    }

    @Nullable
    private static IncomingInvoice getIncomingInvoice(@NotNull OutgoingInvoice outgoingInvoice) {
        // An outgoing invoice with no mirrored incoming invoice leaves the incoming columns of its
        // row empty.
        Guid incomingInvoiceId = outgoingInvoice.getInternalIncomingInvoiceId();
        if (incomingInvoiceId == null) {
            return null;
        }
        IncomingInvoice incomingInvoice = (IncomingInvoice) DocumentService.getDocument(DocumentType.INCOMING_INVOICE, incomingInvoiceId);
        // A deleted incoming invoice is treated as missing, so the row falls back to the outgoing
        // amount as the actual one.
        return incomingInvoice == null || incomingInvoice.getStatus() == DocumentStatus.DELETED ? null : incomingInvoice;
    }
}
