/*
 * Value object pairing the amount still to pay on a document with the date of its most recent
 * transaction. Both fields are final and set once in a constructor. Equality and hashing treat the
 * sum through DecimalUtils and the date through Objects, so two instances with matching values
 * compare equal.
 */
package resto.back.accounting;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class DocumentPaymentInfo {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal sumToPay;

    @Nullable
    private final Date lastTransactionDate;

    /**
     * Final fields must be assigned in every constructor, so this one sets both to null. An
     * instance made this way breaks the non-null contract of getSumToPay.
     */
    @ConstructorWithoutArgs
    protected DocumentPaymentInfo() {
        this.sumToPay = null;
        this.lastTransactionDate = null;
    }

    public DocumentPaymentInfo(
        @org.jetbrains.annotations.NotNull BigDecimal sumToPay,
        @Nullable Date lastTransactionDate)
    {
        this.sumToPay = sumToPay;
        // The date goes through DateUtils.copyDate, while the sum is stored as passed.
        this.lastTransactionDate = DateUtils.copyDate(lastTransactionDate);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumToPay() {
        return sumToPay;
    }

    @Nullable
    public Date getLastTransactionDate() {
        return lastTransactionDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentPaymentInfo that = (DocumentPaymentInfo)o;
        // The sum is compared with DecimalUtils.areEqual rather than BigDecimal.equals, and
        // hashCode uses DecimalUtils.hashCode for the same field, so equal objects are meant to
        // share a hash.
        return DecimalUtils.areEqual(sumToPay, that.sumToPay)
                && Objects.equals(lastTransactionDate, that.lastTransactionDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            DecimalUtils.hashCode(sumToPay),
            lastTransactionDate
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("sumToPay", sumToPay)
            .add("fullPaymentDate", lastTransactionDate)
            .toString();
    }
}
