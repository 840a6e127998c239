/*
 * Defines a named kind of penalty or bonus with a default sum, a notation, a comment, an optional
 * role and a system flag. Both public constructors fill all fields through init and then call
 * save(), so creating an instance also persists it. The penaltyOrBonus flag, true for a penalty,
 * alone decides the TransactionType and UserActionEventType returned, which transactions use for
 * their direction. Comment and notation setters wrap each change in updating() and update().
 * Static helpers scan every loaded type and keep the non-deleted, non-system penalties or bonuses.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.event.UserActionEventType;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DateUtils;

/**
 * Поощрение или штраф
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PenaltyOrBonusType extends LocalizableNamePersistedEntity {
    /**
     * Values for the penaltyOrBonus flag: PENALTY is true and BONUS is false.
     */
    @Deprecated
    public static final boolean PENALTY = true;
    @Deprecated
    public static final boolean BONUS = false;

    /**
     * True means penalty; the default false means bonus, so a row without a value is treated as a
     * bonus everywhere this flag is read.
     */
    @Updatable
    @DefaultBool(false)
    @Deprecated
    private boolean penaltyOrBonus;

    @Updatable
    @DefaultNull
    private Date dateCreated;

    @Updatable
    @DefaultNull
    private Date dateDeleted;

    /**
     * Always set by init; getNotationLocal dereferences it without a null check.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue notation;

    /**
     * Starts as an empty custom value from init, never null, because getCommentLocal and
     * setCommentLocal dereference it.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue comment;

    @Updatable
    private BigDecimal sum;

    @Updatable
    @DefaultNull
    private Role role;

    /**
     * Set only in init and has no setter; types where it is true are left out of the getNonSystem
     * lists.
     */
    @DefaultBool(false)
    private boolean systemType;

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusType() {
        // Leaves both values to be filled on load; calling getNotationLocal or getCommentLocal
        // before that throws NullPointerException.
        this.notation = null;
        this.comment = null;
    }

    public PenaltyOrBonusType(Guid id, boolean penalty, String name,
                              String notation, BigDecimal sum,
                              @Nullable Role role, boolean systemType) {
        super(id, name);
        // Notation is custom text with no resource id, unlike the resource-based constructor
        // below.
        init(penalty, new LocalizableValue((String) null, notation), sum, role, systemType);
        // Saved immediately after init, so every field is already set when the entity is first
        // stored.
        save();
    }

    public PenaltyOrBonusType(Guid id, LocalizedMessages resourceId, boolean penalty,
                              LocalizedMessages notationResourceId, BigDecimal sum,
                              @Nullable Role role, boolean systemType) {
        super(id, resourceId);
        // Notation is built from a resource id here, so its text follows the localized message.
        init(penalty, new LocalizableValue(notationResourceId), sum, role, systemType);
        save();
    }

    private void init(boolean penalty, LocalizableValue notation, BigDecimal sum, Role role, boolean systemType) {
        this.penaltyOrBonus = penalty;
        this.notation = notation;
        this.sum = sum;
        this.role = role;
        this.systemType = systemType;
        this.dateCreated = TerminalSessionImpl.getOpDate();
        this.comment = new LocalizableValue((String) null, "");
    }

    public boolean isPenalty() {
        return penaltyOrBonus;
    }

    public TransactionType getTransactionType() {
        return this.penaltyOrBonus ? TransactionType.PENALTY : TransactionType.BONUS;
    }

    public UserActionEventType getEventType() {
        return this.penaltyOrBonus ? UserActionEventType.PENALTY : UserActionEventType.BONUS;
    }

    public boolean isSystemType() {
        return systemType;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = DateUtils.copyDate(dateDeleted);
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    public String getNotationLocal() {
        return notation.getValue();
    }

    /**
     * Размер штрафа или бонуса
     */
    public BigDecimal getSum() {
        return sum;
    }

    public Role getRole() {
        return role;
    }

    public String getCommentLocal() {
        return comment.getValue();
    }

    /**
     * Each change sits between updating() and update(); new setters of updatable fields should
     * keep that order.
     */
    public void setComment(@org.jetbrains.annotations.NotNull LocalizableValue comment) {
        updating();
        this.comment = comment;
        update();
    }

    public void setCommentLocal(@Nullable String comment) {
        updating();
        // Changes the custom value inside the existing LocalizableValue rather than replacing the
        // object.
        this.comment.setCustomValue(comment);
        update();
    }

    public void setNotationLocal(@Nullable String notation) {
        updating();
        this.notation.setCustomValue(notation);
        update();
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s{type=%s, notion=%s, sum=%s}", this.getClass().getSimpleName(), PenaltyOrBonus.valueOf(this.penaltyOrBonus), getNotationLocal(), this.sum);
    }

    public static List<PenaltyOrBonusType> getNonSystemBonuses() {
        return getNonSystemTypes(false);
    }

    public static List<PenaltyOrBonusType> getNonSystemPenalties() {
        return getNonSystemTypes(true);
    }

    /**
     * The argument is compared with isPenalty(), so true selects penalties, as
     * getNonSystemPenalties passes, and false selects bonuses. Example: A is a penalty, B is a
     * system bonus and C is a bonus; false returns only C. Every call rescans all types from the
     * EntityManager.
     */
    public static List<PenaltyOrBonusType> getNonSystemTypes(boolean bonus) {
        List<PenaltyOrBonusType> r = new ArrayList<PenaltyOrBonusType>();
        for (PenaltyOrBonusType penaltyOrBonusType : RestoServiceLocator.get(EntityManager.class).getAll(PenaltyOrBonusType.class)) {
            if (penaltyOrBonusType.isPenalty() == bonus && !penaltyOrBonusType.isDeleted()) {
                if (!penaltyOrBonusType.isSystemType())
                    r.add(penaltyOrBonusType);
            }
        }

        return r;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }
}
