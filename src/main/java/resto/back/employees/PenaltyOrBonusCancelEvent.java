/*
 * Event of cancelling a penalty or bonus: it keeps what the deleted transaction was (the employee,
 * the type, the sum, the date and department, when, by whom and with which comment it was made),
 * while its own date, user and comment tell when, by whom and why it was cancelled. Reports of
 * penalties and bonuses show cancelled ones from these events.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Событие отмены взыскания или премии.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("POBCE")
public class PenaltyOrBonusCancelEvent extends UserActionEvent {
    public static final ComparableProperty<Date> PENALTY_DATE = new ComparableProperty<>("penaltyDate");
    public static final Property<User> EMPLOYEE = new Property<>("employee");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PenaltyOrBonusType penaltyOrBonusType;

    private BigDecimal sum;

    /**
     * Date of the cancelled transaction.
     */
    private Date penaltyDate;

    /**
     * Id of the cancelled (deleted) transaction.
     */
    @Column(name = "transaction_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid transactionId;

    /**
     * When and by whom the cancelled transaction was made.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @Nullable
    private OperationInfo createdInfo;

    @DefaultNull
    @Nullable
    private String createdComment;

    // for hibernate
    protected PenaltyOrBonusCancelEvent() {
    }

    public PenaltyOrBonusCancelEvent(@NotNull PenaltyOrBonusTransaction transaction, @NotNull OperationInfoCommented cancelInfo) {
        super(cancelInfo.getDate() != null ? cancelInfo.getDate() : new Date(),
                transaction.getPenaltyOrBonusType().isPenalty() ? UserActionEventType.PENALTY : UserActionEventType.BONUS,
                cancelInfo.getUser(), null, null);
        this.employee = transaction.getEmployee();
        this.penaltyOrBonusType = transaction.getPenaltyOrBonusType();
        this.sum = transaction.getSum();
        this.penaltyDate = DateUtils.copyDate(transaction.getDate());
        this.transactionId = transaction.getId();
        // A transaction never modified counts as made at its own date by nobody known.
        this.createdInfo = transaction.getCreatedInfo() != null
                ? transaction.getCreatedInfo()
                : new OperationInfo(transaction.getDate(), null);
        this.createdComment = transaction.getComment();
        setDepartment(transaction.getDepartment());
        if (cancelInfo.getComment() != null) {
            setComment(cancelInfo.getComment());
        }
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

    public Date getPenaltyDate() {
        return DateUtils.copyDate(penaltyDate);
    }

    public Guid getTransactionId() {
        return transactionId;
    }

    @Nullable
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Nullable
    public String getCreatedComment() {
        return createdComment;
    }
}
