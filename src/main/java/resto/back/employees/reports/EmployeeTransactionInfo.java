/*
 * Builds a flat, display-ready snapshot of one accounting transaction for employee reports. The
 * constructor copies id, type, sum and date, then picks the comment and author name by the
 * transaction's runtime subclass. The getters turn a null comment or author into an empty string
 * and format the sum and date as text. FUNCTION_CREATE_FROM_ACCOUNTING_TRANSACITON wraps the
 * constructor so that collections of transactions can be mapped with Guava.
 */
package resto.back.employees.reports;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;

import javax.validation.constraints.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.caller.OperationInfo;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.card.AuthData;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class EmployeeTransactionInfo {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private TransactionType type;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;

    @DefaultNull
    private String comment;

    @DefaultNull
    private String authUserName;

    public EmployeeTransactionInfo(@org.jetbrains.annotations.NotNull AccountingTransaction accountingTransaction) {
        id = accountingTransaction.getId();
        type = accountingTransaction.getType();
        sum = accountingTransaction.getSum();
        date = accountingTransaction.getDate();

        // Author name rules for session transactions: with no auth data, a penalty or bonus takes
        // the name of the user in its created info, and any other kind gets null. With auth data,
        // a penalty or bonus gets null, and any other kind takes the auth user's name. For
        // transactions that are not session transactions the field is never assigned and stays
        // null.
        if (accountingTransaction instanceof CafeSessionTransaction) {
            AuthData authData = ((CafeSessionTransaction) accountingTransaction).getAuth();
            if (authData == null)
            {
                if (accountingTransaction instanceof PenaltyOrBonusTransaction)
                {
                    OperationInfo createdInfo = accountingTransaction.getCreatedInfo();
                    // A missing created info or a missing user both leave the name null rather
                    // than failing.
                    if (createdInfo != null && createdInfo.getUser() != null)
                    {
                        this.authUserName = createdInfo.getUser().getName();
                    }
                    else{
                        this.authUserName = null;
                    }
                }
                else {
                    this.authUserName = null;
                }
            }
            else
            {
                if (accountingTransaction instanceof PenaltyOrBonusTransaction)
                {
                    this.authUserName = null;
                }
                else{
                    this.authUserName = authData.getUser().getName();
                }
            }

            // Session transactions take their comment from getDetailsString, not from getComment.
            this.comment = ((CafeSessionTransaction) accountingTransaction).getDetailsString();
        } else {
            this.comment = accountingTransaction.getComment();
        }
    }

    /**
     * The service maps its query results through this function with Iterables.transform, which is
     * lazy. Each apply builds a new instance, and the service then copies the results into a list.
     */
    public static final Function<AccountingTransaction, EmployeeTransactionInfo> FUNCTION_CREATE_FROM_ACCOUNTING_TRANSACITON = new Function<AccountingTransaction, EmployeeTransactionInfo>() {
        @Override
        public EmployeeTransactionInfo apply(AccountingTransaction accountingTransaction) {
            return new EmployeeTransactionInfo(accountingTransaction);
        }
    };

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public TransactionType getType() {
        return type;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public String getSumString() {
        return DecimalUtils.formatSum(sum);
    }

    public String getComment() {
        return comment == null ? "" : comment;
    }

    public String getAuthUserName() {
        return authUserName == null ? "" : authUserName;
    }

    /**
     * Sets no fields, so every field stays null until it is filled.
     */
    protected EmployeeTransactionInfo() {
    }

    /**
     * A zero sum counts as not positive, and so does any negative sum.
     */
    public boolean isPositive() {
        return sum.signum() > 0;
    }

    public String getDateString() {
        return DateUtils.DATETIME_FORMAT.format(date);
    }
}
