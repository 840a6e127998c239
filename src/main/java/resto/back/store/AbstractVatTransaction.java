/*
 * Defines an accounting transaction that also carries a VAT percentage. The constructor passes the
 * common transaction data to AccountingTransaction and then records the VAT percent and sum. The
 * percent may be stored as null, but the getter always hands callers a non-null value through
 * DecimalUtils.guardNulls.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionSettings;
import resto.caller.OperationInfo;
import resto.config.Conception;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DecimalUtils;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class AbstractVatTransaction extends AccountingTransaction {
    /**
     * The property name must match the ndsPercent field so that comparable queries on it resolve.
     */
    public static final ComparableProperty<BigDecimal> NDS_PERCENT =
            new ComparableProperty<>("ndsPercent");

    /**
     * Nullable in storage; read it through getNdsPercent to get a non-null value.
     */
    protected @DefaultNull @Nullable BigDecimal ndsPercent;

    protected AbstractVatTransaction() {
    }

    protected AbstractVatTransaction(
            Guid id,
            TransactionSettings settings,
            Guid documentId,
            String documentNumber,
            @Nullable Conception conception,
            Guid documentItemId,
            @Nullable BigDecimal ndsPercent,
            @Nullable BigDecimal sumNds,
            @Nullable OperationInfo modifiedInfo,
            @Nullable OperationInfo createdInfo,
            @Nullable Date incomingDocumentDate,
            @Nullable String incomingInvoiceNumber) {
        super(id,
                settings,
                documentId,
                documentNumber,
                conception,
                documentItemId,
                modifiedInfo,
                createdInfo,
                incomingDocumentDate,
                incomingInvoiceNumber);
        this.ndsPercent = ndsPercent;
        // sumNds is not declared in this class, so it is inherited from the superclass and set
        // here after the superclass constructor runs.
        this.sumNds = sumNds;
    }

    @NotNull
    public BigDecimal getNdsPercent() {
        // The stored field can stay null while callers still get a non-null value, as the NotNull
        // contract promises.
        return DecimalUtils.guardNulls(this.ndsPercent);
    }

    public void setNdsPercent(@Nullable BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }
}
