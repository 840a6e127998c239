/*
 * What the penalty and bonus journal shows of one penalty or bonus: the transaction id (null for
 * a cancelled one), business date, employee, type, sum, and the stamps of its creation and of
 * its cancellation.
 */
package resto.back.employees;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateInfo;

/**
 * Информация о взыскании или премии
 */
@DataClass
public class PenaltyOrBonusInfo {

    /**
     * Id of the transaction; null when the penalty or bonus has been cancelled.
     */
    @Nullable
    private Guid transactionId;
    private DateInfo bizDate;
    private User employee;
    private PenaltyOrBonusType penaltyOrBonusType;
    private BigDecimal sum;
    private OperationInfoCommented createdInfo;
    @Nullable
    private OperationInfoCommented cancelledInfo;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusInfo() {
    }

    public PenaltyOrBonusInfo(@Nullable Guid transactionId, DateInfo bizDate, User employee,
                              PenaltyOrBonusType penaltyOrBonusType, BigDecimal sum,
                              OperationInfoCommented createdInfo, @Nullable OperationInfoCommented cancelledInfo) {
        this.transactionId = transactionId;
        this.bizDate = bizDate;
        this.employee = employee;
        this.penaltyOrBonusType = penaltyOrBonusType;
        this.sum = sum;
        this.createdInfo = createdInfo;
        this.cancelledInfo = cancelledInfo;
    }

    @Nullable
    public Guid getTransactionId() {
        return transactionId;
    }

    public DateInfo getBizDate() {
        return bizDate;
    }

    public User getEmployee() {
        return employee;
    }

    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public OperationInfoCommented getCreatedInfo() {
        return createdInfo;
    }

    @Nullable
    public OperationInfoCommented getCancelledInfo() {
        return cancelledInfo;
    }
}
