/*
 * A payment entered by the user against an incoming invoice (or other document paid to its supplier): the sum paid, the account the money comes from, the
 * date and the cash flow category.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class InvoicePaymentItem {

    private AbstractInvoiceDocument<?> document;
    private BigDecimal sum;
    private Account accountFrom;
    private Date date;
    @Nullable
    private CashFlowCategory cashFlowCategory;

    @ConstructorWithoutArgs
    protected InvoicePaymentItem() {
    }

    public InvoicePaymentItem(@NotNull AbstractInvoiceDocument<?> document, @NotNull BigDecimal sum, @NotNull Account accountFrom,
                              @NotNull Date date, @Nullable CashFlowCategory cashFlowCategory) {
        this.document = document;
        this.sum = sum;
        this.accountFrom = accountFrom;
        this.date = date;
        this.cashFlowCategory = cashFlowCategory;
    }

    public AbstractInvoiceDocument<?> getDocument() {
        return document;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public Account getAccountFrom() {
        return accountFrom;
    }

    public Date getDate() {
        return date;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }
}
