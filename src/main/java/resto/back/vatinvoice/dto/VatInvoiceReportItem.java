/*
 * One summary row of the VAT invoice report, holding an invoice's date, customer, department,
 * document number, id and the related order ids. The full constructors build it from either loose
 * values or a VatInvoice. They total the invoice's consolidated items into sumWithVat and vatSum,
 * and list the distinct VAT rates as text. Setters let callers override the document number,
 * totals, rate text and order ids after construction.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.vatinvoice.model.ConsolidatedVatInvoiceItem;
import resto.back.vatinvoice.model.VatInvoice;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.customer.Customer;
import resto.utils.DateUtils;

@DataClass
public class VatInvoiceReportItem {
    @NotNull
    private Date date;
    @NotNull
    private Customer customer;
    @NotNull
    private DepartmentEntity department;
    @NotNull
    private String documentNumber;
    @NotNull
    private BigDecimal vatSum;
    @NotNull
    private BigDecimal sumWithVat;
    @NotNull
    private Guid invoiceId;
    /**
     * Holds the distinct VAT rates as one comma-separated string; the no-arg constructor leaves it
     * null.
     */
    @Nullable
    private String vatPercentages;

    @javax.validation.constraints.NotNull
    @NotNull
    private Collection<Guid> orderIds;

    /**
     * Конструктор депсериализации
     */
    @ConstructorWithoutArgs
    protected VatInvoiceReportItem() {
        // Every field marked not-null except orderIds is left null here, so an instance is only
        // usable once deserialization has filled it in.
        orderIds = Lists.newArrayList();
        date = null;
        customer = null;
        department = null;
        documentNumber = null;
        invoiceId = null;
        vatSum = null;
        sumWithVat = null;
    }

    /**
     * Both totals start at zero, so the constructors that add up invoice items can accumulate onto
     * them directly.
     */
    public VatInvoiceReportItem(@NotNull Date date,
                                @NotNull Customer customer,
                                @NotNull DepartmentEntity department,
                                @NotNull String documentNumber,
                                @NotNull Guid invoiceId,
                                @Nullable String vatPercentages,
                                @NotNull Collection<Guid> orderIds) {
        this.orderIds = Lists.newArrayList();
        this.date = DateUtils.copyDate(date);
        this.customer = customer;
        this.department = department;
        this.documentNumber = documentNumber;
        this.invoiceId = invoiceId;
        this.vatPercentages = vatPercentages;
        this.vatSum = BigDecimal.ZERO;
        this.sumWithVat = BigDecimal.ZERO;
        this.orderIds = orderIds;
    }

    /**
     * Each item adds its gross amount to sumWithVat, and its gross minus net to vatSum. For
     * example, items of 118/100 and 55/50 give sumWithVat 173 and vatSum 23.
     */
    public VatInvoiceReportItem(@NotNull Date date,
                                @NotNull Customer customer,
                                @NotNull DepartmentEntity department,
                                @NotNull String documentNumber,
                                @NotNull Guid invoiceId,
                                @Nullable String vatPercentages,
                                @NotNull List<ConsolidatedVatInvoiceItem> invoiceItems,
                                @NotNull Collection<Guid> orderIds) {
        this(DateUtils.copyDate(date), customer, department, documentNumber, invoiceId, vatPercentages, orderIds);
        for (ConsolidatedVatInvoiceItem invoiceItem : invoiceItems) {
            sumWithVat = sumWithVat.add(invoiceItem.getSumWithVat());
            vatSum = vatSum
                    .add(invoiceItem.getSumWithVat())
                    .subtract(invoiceItem.getSum());
        }
    }

    /**
     * The date comes from the invoice's incoming date, and the rate text is built from the same
     * item list that is then summed.
     */
    public VatInvoiceReportItem(@NotNull VatInvoice invoice,
                                @NotNull Customer customer,
                                @NotNull Collection<Guid> orderIds) {
        this(invoice.getDateIncoming(),
                customer,
                invoice.getDepartment(),
                invoice.getDocumentNumber(),
                invoice.getId(),
                getInvoiceVatPercentages(invoice), invoice.getItems(),
                orderIds);
    }

    /**
     * This must be static because it runs inside the this(...) argument list, before the instance
     * exists. Rates are formatted first and then de-duplicated, so items at 20, 10 and 20 give
     * "20, 10" in item order.
     */
    private static String getInvoiceVatPercentages(@NotNull VatInvoice invoice) {
        return invoice.getItems().stream()
                .map(item -> formatVatPercentage(item.getVatPercent()))
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * The rate is cut to two decimals rather than rounded, and trailing zeros are dropped. So
     * 18.999 gives "18.99" and 20.00 gives "20". With grouping off, 1000 prints as "1000". The
     * decimal separator follows the default locale, because DecimalFormat is built without
     * arguments.
     */
    public static String formatVatPercentage(@NotNull BigDecimal vatPercentage) {
        DecimalFormat vatPercentageFormat = new DecimalFormat();
        vatPercentageFormat.setMaximumFractionDigits(2);
        vatPercentageFormat.setMinimumFractionDigits(0);
        vatPercentageFormat.setGroupingUsed(false);
        return vatPercentageFormat.format(vatPercentage.setScale(2, BigDecimal.ROUND_DOWN));
    }

    public @NotNull Date getDate() {
        return date;
    }

    public @NotNull Customer getCustomer() {
        return customer;
    }

    public @NotNull DepartmentEntity getDepartment() {
        return department;
    }

    public @NotNull String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@NotNull String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public @NotNull BigDecimal getVatSum() {
        return vatSum;
    }

    public void setVatSum(@NotNull BigDecimal sum) {
        this.vatSum = sum;
    }

    public @NotNull BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(@NotNull BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    public @NotNull Guid getInvoiceId() {
        return invoiceId;
    }

    public @Nullable String getVatPercentages() {
        return vatPercentages;
    }

    public void setVatPercentages(@Nullable String vatPercentages) {
        this.vatPercentages = vatPercentages;
    }

    /**
     * The stored collection itself is returned, so callers' changes to it alter this row.
     */
    public @NotNull Collection<Guid> getOrderIds() {
        return orderIds;
    }

    public void setOrderIds(@NotNull Collection<Guid> orderIds) {
        this.orderIds = orderIds;
    }

    /**
     * The date is printed with DateUtils.DATETIME_FORMAT. The document number and rate text are
     * left out of this output.
     */
    @Override
    public String toString() {
        return String.format("%s{" +
                        "invoiceId=%s, " +
                        "date=%s, " +
                        "customer=%s, " +
                        "department=%s, " +
                        "vatSum=%s, " +
                        "sumWithVat=%s, " +
                        "orderIds=%s}",
                this.getClass().getSimpleName(),
                invoiceId,
                DateUtils.format(DateUtils.DATETIME_FORMAT, date),
                customer,
                department,
                vatSum,
                sumWithVat,
                orderIds);
    }
}
