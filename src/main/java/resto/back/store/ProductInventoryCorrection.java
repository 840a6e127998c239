/*
 * Records a stock-count correction as an accounting transaction. The counted product amount leaves
 * the event's store on the from side and goes to a given account on the to side. Each correction
 * keeps a link to the ProductInventoryEvent that caused it. That event also supplies the session
 * id, inventory document id and number, conception and item id used as the transaction's document
 * fields. The corrected product and amount are read back from the from side.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.caller.OperationInfo;
import resto.db.Guid;
import resto.db.hibernate.Property;

@SuppressWarnings({ "UnusedDeclaration" })
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PIC")
public class ProductInventoryCorrection extends AccountingTransaction {
    // Names the inventoryEvent field as a typed Property, so other code can refer to it without a
    // bare string.
    public static final Property<ProductInventoryEvent> INVENTORY_EVENT = new Property<ProductInventoryEvent>("inventoryEvent");

    // Many corrections can point to one event; the event removes them through TransactionsDao when
    // it is undone.
    @ManyToOne
    private ProductInventoryEvent inventoryEvent;

    protected ProductInventoryCorrection() {}

    public ProductInventoryCorrection(Date date,
                                      Account toAccount,
                                      BigDecimal amount,
                                      @Nullable OperationInfo modifiedInfo,
                                      @Nullable OperationInfo createdInfo,
                                      ProductInventoryEvent cause)
    {
        // The amount here carries the sign chosen by the event. Its negated count difference is
        // positive for a shortage (stock leaves the store) and negative for a surplus.
        super(Guid.next(),
                new TransactionSettings(
                    date,
                    TransactionType.INVENTORY_CORRECTION,
                    new AccountingTransactionPart(cause.getStore(), cause.getProduct(), amount),
                    new AccountingTransactionPart(toAccount)
                )
                .sessionId(cause.getSessionId()),
            cause.getInventoryId(),
            cause.getInventoryNumber(),
            cause.getConception(),
            cause.getInventoryItemId(),
            modifiedInfo,
            createdInfo,
            null,
            null);

        this.inventoryEvent = cause;
    }

    // Overridden only to mark the id as nullable, since an event built without an inventory
    // document has no inventory id.
    @Override
    @Nullable
    public Guid getDocumentId() {
        return super.getDocumentId();
    }

    public ProductInventoryEvent getInventoryEvent() {
        return inventoryEvent;
    }

    // Product of the from side, which is the counted product taken from the causing event.
    public Product getCorrectedProduct() {
        return getProductFrom();
    }

    // Signed from-side amount; for a count of 10 against 12 on the books it is 2.
    public BigDecimal getCorrectedAmount() {
        return getAmountFrom();
    }

    // Null when no event is linked to this correction.
    @Override
    public Guid getCauseEntityId() {
        return inventoryEvent != null ? inventoryEvent.getId() : null;
    }
}
