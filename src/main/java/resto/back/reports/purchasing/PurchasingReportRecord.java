/*
 * Holds one row of the purchasing report. The purchase identity (product, supplier, store,
 * document, prices, supplier product, container) is set at construction, while quantity, sum and
 * VAT totals start at zero and grow as invoice items are passed to add. Supplier price and the
 * four deviation figures are never computed here; they stay null until callers fill them through
 * setters. The identity fields are the keys JspPurchasingReportRecordComparator sorts by, so
 * changing them on a record already in a sorted collection changes its position.
 */
package resto.back.reports.purchasing;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class PurchasingReportRecord {

    @NotNull
    private Product product;

    /**
     * Fields carrying both annotations are checked by Bean Validation at runtime as well as by IDE
     * analysis. product, documentNumber and supplier carry only the JetBrains annotation.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private Date date;

    @NotNull
    private String documentNumber;

    @javax.validation.constraints.NotNull
    @NotNull
    private Guid documentId;

    @NotNull
    private User supplier;

    @Nullable
    private Product supplierProduct;

    @Nullable
    private Store store;

    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal price;

    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal priceWithoutVat;

    /**
     * Package-private and without a setter, so it is set only through the constructor or directly
     * by code in this package.
     */
    @Nullable
    Guid containerId;

    @Nullable
    private BigDecimal supplierPrice;

    /**
     * Отклонение в абсолютном выражении (с НДС)
     */
    @Nullable
    private BigDecimal deviation;

    /**
     * Отклонение в процентном выражении (с НДС)
     */
    @Nullable
    private BigDecimal deviationPercent;

    /**
     * Отклонение в абсолютном выражении (без НДС)
     */
    @Nullable
    private BigDecimal deviationWithoutVat;

    /**
     * Отклонение в процентном выражении (без НДС)
     */
    @Nullable
    private BigDecimal deviationPercentWithoutVat;

    /**
     * sum, vatSum and amount are running totals. They are non-null from construction, so add can
     * accumulate without null checks.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal sum;

    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal vatSum;

    @javax.validation.constraints.NotNull
    @NotNull
    private BigDecimal amount;

    /**
     * Totals start at zero so that add also works on a record created this way.
     */
    protected PurchasingReportRecord() {
        price = BigDecimal.ZERO;
        priceWithoutVat = BigDecimal.ZERO;
        sum = BigDecimal.ZERO;
        vatSum = BigDecimal.ZERO;
        amount = BigDecimal.ZERO;
        product = null;
        date = null;
        documentNumber = null;
        documentId = null;
        supplier = null;
        price = null;
        priceWithoutVat = null;
    }

    /**
     * Totals are zeroed first because they are not among the arguments. The price and
     * priceWithoutVat zeroed here are overwritten by the arguments a few lines below.
     */
    public PurchasingReportRecord(@NotNull Product product, @NotNull User supplier, @Nullable Store store,
                                  @NotNull BigDecimal price, @NotNull BigDecimal priceWithoutVat,
                                  @Nullable Product supplierProduct, @NotNull Date date,
                                  @NotNull String documentNumber, @NotNull Guid documentId, @Nullable Guid containerId) {
        this.price = BigDecimal.ZERO;
        this.priceWithoutVat = BigDecimal.ZERO;
        this.sum = BigDecimal.ZERO;
        this.vatSum = BigDecimal.ZERO;
        this.amount = BigDecimal.ZERO;

        this.product = product;
        this.supplier = supplier;
        this.store = store;
        this.price = price;
        this.priceWithoutVat = priceWithoutVat;
        this.supplierProduct = supplierProduct;
        // The date goes through DateUtils.copyDateNotNull here and in setDate, so the stored
        // reference is the one that call returns. getDate returns the stored field as is.
        this.date = DateUtils.copyDateNotNull(date);
        this.documentNumber = documentNumber;
        this.documentId = documentId;
        this.containerId = containerId;
    }

    /**
     * Adds one invoice item's after-discount sum, VAT sum and amount to the totals. Calling it for
     * every item of a group yields the group's totals; for example, amounts 2 and 3 give amount 5.
     * Callers must pass only items that belong to this row, since nothing here checks the item's
     * product, price or document.
     */
    public void add(IncomingInvoiceItem incomingInvoiceItem) {
        sum = sum.add(incomingInvoiceItem.getSumAfterDiscount());
        vatSum = vatSum.add(incomingInvoiceItem.getSumNds());
        amount = amount.add(incomingInvoiceItem.getAmount());
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@NotNull Product product) {
        this.product = product;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDateNotNull(date);
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@NotNull String documentNumber) {
        this.documentNumber = documentNumber;
    }

    @NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@NotNull Guid documentId) {
        this.documentId = documentId;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@NotNull User supplier) {
        this.supplier = supplier;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@Nullable Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@NotNull BigDecimal price) {
        this.price = price;
    }

    @NotNull
    public BigDecimal getPriceWithoutVat() {
        return priceWithoutVat;
    }

    public void setPriceWithoutVat(@NotNull BigDecimal priceWithoutVat) {
        this.priceWithoutVat = priceWithoutVat;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    @Nullable
    public BigDecimal getSupplierPrice() {
        return supplierPrice;
    }

    public void setSupplierPrice(@Nullable BigDecimal supplierPrice) {
        this.supplierPrice = supplierPrice;
    }

    @Nullable
    public BigDecimal getDeviation() {
        return deviation;
    }

    public void setDeviation(@Nullable BigDecimal deviation) {
        this.deviation = deviation;
    }

    @Nullable
    public BigDecimal getDeviationPercent() {
        return deviationPercent;
    }

    public void setDeviationPercent(@Nullable BigDecimal deviationPercent) {
        this.deviationPercent = deviationPercent;
    }

    @Nullable
    public BigDecimal getDeviationWithoutVat() {
        return deviationWithoutVat;
    }

    public void setDeviationWithoutVat(@Nullable BigDecimal deviationWithoutVat) {
        this.deviationWithoutVat = deviationWithoutVat;
    }

    @Nullable
    public BigDecimal getDeviationPercentWithoutVat() {
        return deviationPercentWithoutVat;
    }

    public void setDeviationPercentWithoutVat(@Nullable BigDecimal deviationPercentWithoutVat) {
        this.deviationPercentWithoutVat = deviationPercentWithoutVat;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    /**
     * Setting sum, vatSum or amount replaces the accumulated total, and later add calls continue
     * from the new value.
     */
    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getVatSum() {
        return vatSum;
    }

    public void setVatSum(@NotNull BigDecimal vatSum) {
        this.vatSum = vatSum;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
