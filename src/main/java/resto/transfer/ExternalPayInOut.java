/*
 * A pay-in or pay-out of a cash session in the exchange format: its date and sum. Whether it is a
 * pay-in or a pay-out is told by the session list it sits in; on import it becomes a pay-in/out
 * event of the imported session.
 */
package resto.transfer;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutEvent;
import resto.back.sales.CloseSessionEvent;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class ExternalPayInOut {

    private Date date;

    private BigDecimal sum;

    public ExternalPayInOut() {
    }

    public ExternalPayInOut(Date date, BigDecimal sum) {
        this.date = DateUtils.copyDate(date);
        this.sum = sum;
    }

    public Date getDate() {
        return DateUtils.copyDate(date);
    }

    public BigDecimal getSum() {
        return sum;
    }

    /**
     * Событие внесения (payIn = true) или изъятия в импортируемой смене.
     */
    @NotNull
    public static PayInOutEvent toInternal(@NotNull ExternalPayInOut extPay, @NotNull CloseSessionEvent sessionEvent, boolean payIn) {
        return new PayInOutEvent(Guid.next(), extPay.date, sessionEvent,
                payIn ? TransactionType.PAYIN : TransactionType.PAYOUT, extPay.sum);
    }
}
