/*
 * Records the write-off of one product caused by a ProductWriteoffEvent as a VAT-bearing
 * accounting transaction. The from-part holds the event's source store, the written-off product
 * and writeoffAmount. The to-part holds the event's target account, its incoming product and
 * producedProductAmount. The public constructor builds all settings from the event through
 * createTransactionSettings before handing them to the superclass, then copies the event's product
 * size. The written-off and produced product and amount accessors read and write the inherited
 * from- and to-part data, so both views always agree.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.caller.OperationInfo;
import resto.db.Guid;
import resto.db.hibernate.Property;

/**
 * Количество списанного товара определяется по from-part, количество приготовленной продукции — по to-part.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PWT")
public class ProductWriteoffTransaction extends AbstractVatTransaction {

    /**
     * Property paths for the event id, reached through the writeoff association, and for the
     * produced product size field.
     */
    public static final Property<Guid> WRITEOFF_EVENT_ID = new Property<>("writeoff.id");

    public static final Property<ProductSize> TO_PRODUCT_SIZE = new Property<>("productSize");

    /**
     * The causing event. The protected constructor leaves it unset and setWriteoffEvent can
     * replace it, which is why getCauseEntityId checks it for null.
     */
    @ManyToOne
    private ProductWriteoffEvent writeoff;


    protected ProductWriteoffTransaction() {
    }

    public ProductWriteoffTransaction(Product writeoffProduct, BigDecimal writeoffAmount, BigDecimal producedProductAmount,
                                      @NotNull ProductWriteoffEvent writeoff,
                                      @Nullable BigDecimal ndsPercent, @Nullable BigDecimal sumNds,
                                      @Nullable OperationInfo modifiedInfo,
                                      @Nullable OperationInfo createdInfo) {
        // Each transaction gets a freshly generated id. The document id, number, conception and
        // item id all come from the event, so the event must be filled in before this call.
        super(Guid.next(),
                createTransactionSettings(writeoffProduct, writeoffAmount, producedProductAmount, writeoff),
                writeoff.getWriteoffDocumentId(),
                writeoff.getWriteoffDocumentNumber(),
                writeoff.getConception(),
                writeoff.getDocumentItemId(),
                ndsPercent, sumNds,
                modifiedInfo, createdInfo,
                null, null);

        // Assigned after super, because Java allows no field assignment before the superclass
        // constructor runs.
        this.productSize = writeoff.getProductSize();
    }

    /**
     * The event's source store must be non-null, since its department is read here. It becomes the
     * from-part account, while the event's target account receives the incoming product in the
     * to-part.
     */
    private static TransactionSettings createTransactionSettings(Product writeoffProduct, BigDecimal writeoffAmount, BigDecimal producedProductAmount,
                                                                 ProductWriteoffEvent writeoff) {
        return new TransactionSettings(writeoff.getDate(),
                writeoff.getType(),
                new AccountingTransactionPart(writeoff.getStoreFrom(), writeoffProduct, writeoffAmount),
                new AccountingTransactionPart(writeoff.getAccountTo(), writeoff.getIncomingProduct(), producedProductAmount))
                .department(writeoff.getStoreFrom().getDepartment())
                .sessionId(writeoff.getSessionId());
    }

    public ProductWriteoffEvent getCause() {
        return writeoff;
    }

    public Product getProductWrittenOff() {
        return getFromPart().getProduct();
    }

    public void setProductWrittenOff(Product productWrittenOff) {
        // Replaces only the from-part product. isProductionTransaction compares that product with
        // the to-part product.
        setProductFrom(productWrittenOff);
    }

    public void setWriteoffEvent(ProductWriteoffEvent writeoff) {
        this.writeoff = writeoff;
    }

    /**
     * Возвращает признак транзакции выработки.
     * @return true, если списанный продукт не задан или совпадает с произведённым
     */
    public boolean isProductionTransaction() {
        Product productWrittenOff = getProductWrittenOff();
        // If the from-part product is absent, or equals the to-part product, the result is true. A
        // from-part product that differs from the produced one gives false.
        return (productWrittenOff == null) || productWrittenOff.equals(getProducedProduct());
    }

    public BigDecimal getAmountWrittenOff() {
        return getAmountFrom();
    }

    public void setAmountWrittenOff(BigDecimal newAmount) {
        setAmountFrom(newAmount);
    }

    @Nullable
    @Override
    public Guid getCauseEntityId() {
        // Null when the transaction was created by the protected constructor and no event has been
        // set.
        return writeoff != null ? writeoff.getId() : null;
    }
    
    public Product getProducedProduct() {
        return getProductTo();
    }
    
    @Nullable
    public ProductSize getProducedProductSize() {
        // Copied from the event at construction and may be null.
        return productSize;
    }

    public void setProducedProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }
}
