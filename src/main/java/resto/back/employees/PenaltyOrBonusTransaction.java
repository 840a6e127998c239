/*
 * Records a penalty or bonus for an employee as a counteragent transaction between the cafe's
 * employee current liabilities account and its salary expense account. The penalty-or-bonus type
 * chooses the transaction type. All setup happens in the seven-argument Date constructor. The
 * LocalDateTime constructor converts its time and delegates to it, and the document constructor
 * delegates first and then attaches document info. getDetailsString builds the text shown for the
 * transaction from the type name, followed by either the linked shift's schedule and times or the
 * comment.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

/**
 * Штраф или бонус
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PBT")
@ObsoleteFields({"deferred", "canceledInfo"})
public class PenaltyOrBonusTransaction extends CounteragentTransaction {
    // Typed property handle whose string must match the field name below, so renaming one means
    // renaming the other.
    public static final Property<PenaltyOrBonusType> PENALTY_OR_BONUS_TYPE = new Property<PenaltyOrBonusType>("penaltyOrBonusType");
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PenaltyOrBonusType penaltyOrBonusType;

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusTransaction() {
    }

    public PenaltyOrBonusTransaction(Date date, User employee,
                                     BigDecimal sum, PenaltyOrBonusType penaltyOrBonusType,
                                     User cashier, AuthData auth, Guid causeEventId,
                                     @NotNull AbstractDocument<?> doc) {
        // Document info is attached only after the main constructor has set accounts, sum and
        // type; doc must not be null.
        this(date, employee, sum, penaltyOrBonusType, cashier, auth, causeEventId);
        fillDocumentInfo(doc);
    }

    public PenaltyOrBonusTransaction(Date date, User employee,
                                     BigDecimal sum, @NotNull PenaltyOrBonusType penaltyOrBonusType,
                                     User cashier, AuthData auth, @Nullable Guid causeEventId) {
        // Both accounts are looked up from the current cafe setup at construction time. The
        // transaction type comes from penaltyOrBonusType.getTransactionType(), so a null type
        // fails here with NullPointerException before the field is ever set.
        super(date, employee, CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                CafeSetup.getCafe().getAccounts().getSalaryExpense(),
                null, sum, penaltyOrBonusType.getTransactionType(), null,
                cashier, auth, causeEventId);
        this.penaltyOrBonusType = penaltyOrBonusType;
    }

    public PenaltyOrBonusTransaction(LocalDateTime localDateTime, User employee,
                                     BigDecimal sum, @NotNull PenaltyOrBonusType penaltyOrBonusType,
                                     User cashier, AuthData auth, Guid causeEventId) {
        // Only converts the time with DateUtils.toDate; all other setup is shared with the Date
        // constructor.
        this(DateUtils.toDate(localDateTime), employee, sum, penaltyOrBonusType, cashier, auth, causeEventId);
    }

    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    @Override
    public String getDetailsString() {
        StringBuilder description = new StringBuilder();
        // Null-guarded, so a transaction without a type yields no name prefix, and the text starts
        // with the shift or comment part.
        if (penaltyOrBonusType != null) {
            description.append(penaltyOrBonusType.getName());
        }
        EmployeeAttendanceEntry attendanceEntry = getAttendanceEntry();
        EmployeeScheduleItem scheduleItem = getScheduleItem();
        // Shift details need both an attendance entry and a schedule item, though only the
        // schedule item is printed; otherwise the comment is appended instead. Example: type
        // "Late" with a schedule from 09:00 to 18:00 gives "Late", the localized shift label, the
        // schedule type name, the since label, 09:00, the until label, 18:00.
        if(attendanceEntry != null && scheduleItem != null) {
            description
                    .append(LocalizationUtil.getMessage(RestoServerResources.POBT_SHIFT))
                    .append(scheduleItem.getScheduleType() != null ? scheduleItem.getScheduleType().getName() : "")
                    .append(LocalizationUtil.getMessage(RestoServerResources.POBT_SINCE))
                    .append(DateUtils.TIME_FORMAT.format(scheduleItem.getDateFrom()))
                    .append(LocalizationUtil.getMessage(RestoServerResources.POBT_UNTIL))
                    .append(DateUtils.TIME_FORMAT.format(scheduleItem.getDateTo()));
        } else {
            appendComment(description, comment);
        }
        return description.toString();
    }

    @Override
    protected String toStringOverride() {
        // Appends the literal text "null" when no type is set, so the base string is still
        // returned.
        return super.toStringOverride() + (penaltyOrBonusType != null ? penaltyOrBonusType.getName() : "null");
    }
}
