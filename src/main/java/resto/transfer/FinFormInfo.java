/*
 * Data of the daily cash financial form: encashment, incoming balance, cash surplus and shortage,
 * the start balance and total of the cash accounts, and the events of the day's sessions
 * (session closings, order payments and sales).
 */
package resto.transfer;

import java.math.BigDecimal;
import java.util.List;

import resto.db.DataClass;
import resto.event.RestoEvent;

@DataClass
public class FinFormInfo {

    private BigDecimal encashment;

    private BigDecimal incomingBalance;

    private BigDecimal surplusCash;

    private BigDecimal shortageCash;

    private BigDecimal startBalance;

    private BigDecimal sumTotal;

    private List<RestoEvent> events;

    protected FinFormInfo() {
    }

    public FinFormInfo(BigDecimal encashment, BigDecimal incomingBalance, BigDecimal surplusCash, BigDecimal shortageCash,
                       BigDecimal startBalance, BigDecimal sumTotal, List<RestoEvent> events) {
        this.encashment = encashment;
        this.incomingBalance = incomingBalance;
        this.surplusCash = surplusCash;
        this.shortageCash = shortageCash;
        this.startBalance = startBalance;
        this.sumTotal = sumTotal;
        this.events = events;
    }

    public BigDecimal getEncashment() {
        return encashment;
    }

    public BigDecimal getIncomingBalance() {
        return incomingBalance;
    }

    public BigDecimal getSurplusCash() {
        return surplusCash;
    }

    public BigDecimal getShortageCash() {
        return shortageCash;
    }

    public BigDecimal getStartBalance() {
        return startBalance;
    }

    public BigDecimal getSumTotal() {
        return sumTotal;
    }

    public List<RestoEvent> getEvents() {
        return events;
    }
}
