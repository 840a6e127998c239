/*
 * Defines a store document that processes a single product in a given amount between two stores,
 * with its items as the other side of the processing. Processing is refused unless the amount is
 * positive. Undoing the whole document deletes every accounting transaction tied to it, while a
 * partial undo deletes only the transactions of the chosen items. Subclasses supply the weights
 * that go into the list record and the summary delimiter, and they can build those weights from
 * the two helpers at the end.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.SingleProductProcessingDocumentListRecord;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractSingleProductProcessingDocument<TItem extends Entity & ProductWithUnitDocumentItem>
        extends AbstractStorePairDocument<TItem> {
    /**
     * The single product the document processes; doProcess and calculateProductWeight dereference
     * it, so it must be set first.
     */
    private @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    Product product;
    /**
     * Optional identifier with no validation and no use in this class beyond its accessors.
     */
    private @Type(type = "resto.db.hibernate.type.GuidType")
    Guid containerId;
    /**
     * Quantity of the product; doProcess rejects zero or negative values.
     */
    private @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal amount;
    private @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    MeasureUnit amountUnit;

    /**
     * Leaves product and amount null, so both must be assigned, through setters or loading, before
     * doProcess, createRecord or the weight helpers run.
     */
    @ConstructorWithoutArgs
    protected AbstractSingleProductProcessingDocument() {
        this.product = null;
        this.amount = null;
    }

    protected AbstractSingleProductProcessingDocument(
            @org.jetbrains.annotations.NotNull String documentNumber,
            @org.jetbrains.annotations.NotNull Date dateIncoming,
            Store storeFrom,
            Store storeTo,
            @org.jetbrains.annotations.NotNull Product product,
            @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(documentNumber, dateIncoming, storeFrom, storeTo);
        this.product = product;
        this.amount = amount;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return this.product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    public Guid getContainerId() {
        return this.containerId;
    }

    public void setContainerId(Guid containerId) {
        this.containerId = containerId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public MeasureUnit getAmountUnit() {
        return this.amountUnit;
    }

    public void setAmountUnit(MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    @Override
    protected void doProcess() {
        // signum() is -1, 0 or 1, so both zero and negative amounts are rejected: an amount of 0
        // throws here and super.doProcess never runs.
        if (this.getAmount().signum() <= 0) {
            throw Exceptions.illegalArgument("Amount must be positive: %s", this.getAmount());
        }
        super.doProcess();
    }

    @Override
    protected void doUndoProcess() {

        // The entity manager and DAO are looked up through the service locator on every call
        // rather than held in fields.
        final EntityManager entityManager =
                RestoServiceLocator.get(EntityManager.class);
        // Удаляем все проводки асоциированные с этим документом
        entityManager.deleteAll(RestoServiceLocator.get(TransactionsDao.class)
                .getByDocument(this));
    }

    @Override
    protected void doUndoProcessPartially(Collection<TItem> itemsToUnprocess) {
        // Only transactions whose document item id matches one of the given items are removed; the
        // document's other transactions stay.
        removeItemsAccountingTransactions(itemsToUnprocess);
    }

    @Override
    protected boolean areItemsEquivalent(TItem item1, TItem item2) {
        // Compares the product with Guava's null-safe Objects.equal and the amounts with
        // DecimalUtils.areEqual; any other item properties are ignored.
        return Objects.equal(item1.getProduct(), item2.getProduct()) &&
                DecimalUtils.areEqual(item1.getAmount(), item2.getAmount());
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        final SingleProductProcessingDocumentListRecord result = new SingleProductProcessingDocumentListRecord();
        // Copies the common fields from the superclass record first, then adds the pair-specific
        // values on top.
        result.copyFrom(super.createRecord());
        result.setStoreFrom(this.getStoreFrom());
        result.setStoreTo(this.getStoreTo());
        final BigDecimal weightIn = this.calculateWeightIn();
        result.setWeightIn(weightIn);
        final BigDecimal weightOut = this.calculateWeightOut();
        result.setWeightOut(weightOut);
        // The difference is out minus in: weight in 2.5 and weight out 2.0 give -0.5.
        result.setWeightDifference(weightOut.subtract(weightIn));
        // The summary combines this document's product with its items, joined by the subclass's
        // delimiter.
        result.setDocumentSummaryFromItemsAndProduct(product, getItems(), getRecordSummaryDelimiter());
        return result;
    }

    protected abstract String getRecordSummaryDelimiter();

    @org.jetbrains.annotations.NotNull
    protected abstract BigDecimal calculateWeightIn();

    @org.jetbrains.annotations.NotNull
    protected abstract BigDecimal calculateWeightOut();

    @org.jetbrains.annotations.NotNull
    protected BigDecimal calculateProductWeight() {
        // Unit weight times the document amount through the amount strategy: a unit weight of 0.2
        // and an amount of 5 give 1.0.
        return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(this.product.getUnitWeight(), this.amount);
    }

    @org.jetbrains.annotations.NotNull
    protected BigDecimal calculateIngredientsWeight() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Each product is exact BigDecimal arithmetic and only the total is rounded. Items 0.333×1
        // and 0.333×2 sum to 0.999 before the single rounding, and with no items the result is
        // zero.
        for (TItem item : this.getItems()) {
            totalAmount = totalAmount.add(
                    item.getProduct().getUnitWeight().multiply(
                            item.getAmount()));
        }
        return DecimalUtils.MATH_AMOUNT_STRATEGY.round(totalAmount);
    }
}
