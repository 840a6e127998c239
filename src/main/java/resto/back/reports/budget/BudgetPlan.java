/*
 * Cached persistent entity for the header of a budget plan document. It holds the start date, the
 * budget type (PNL by default), document number, status, creator and modifier audit fields, and a
 * comment. Every setter places its assignment between updating() and update() from CachedEntity.
 * Dates pass through DateUtils before they are stored. The items list is @Transient, so JPA does
 * not map it to a column of the plan.
 */
package resto.back.reports.budget;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class BudgetPlan extends CachedEntity {

    /**
     * Required. AnnualPnLBudgetService derives the budget year from this date, so it governs year
     * filtering.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date startDate;

    /**
     * Starts as PNL, the only type the service creates or lists.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BudgetType budgetType = BudgetType.PNL;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String documentNumber;

    /**
     * Stored through the custom Hibernate type ReferenceEntityType. Null until set.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User userModified;

    @DefaultNull
    @Nullable
    private Date dateModified;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User userCreated;

    @DefaultNull
    @Nullable
    private Date dateCreated;

    /**
     * Defaults to NEW and, unlike the other fields, carries no null annotations.
     */
    private DocumentStatus status = DocumentStatus.NEW;

    @DefaultNull
    @Nullable
    private String comment;

    /**
     * Not persisted with the entity; it starts as an empty mutable list.
     */
    @Transient
    private List<BudgetPlanItem> items = Lists.newArrayList();

    /**
     * Protected no-argument constructor marked for the persistence layer. Required fields stay
     * null until loading fills them, so it must not be used to build plans in code.
     */
    @ConstructorWithoutArgs
    protected BudgetPlan() {
        startDate = null;
        documentNumber = null;
    }

    /**
     * Stores the start date through copyDateNotNull. Status and budget type keep their defaults
     * (NEW and PNL).
     */
    public BudgetPlan(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull Date startDate,
                      @org.jetbrains.annotations.NotNull String documentNumber) {
        super(id);

        this.startDate = DateUtils.copyDateNotNull(startDate);
        this.documentNumber = documentNumber;
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public BudgetType getBudgetType() {
        return budgetType;
    }

    public void setBudgetType(@org.jetbrains.annotations.NotNull BudgetType budgetType) {
        updating();
        this.budgetType = budgetType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@org.jetbrains.annotations.NotNull String documentNumber) {
        updating();
        this.documentNumber = documentNumber;
        update();
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        updating();
        this.userModified = userModified;
        update();
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    /**
     * Uses copyDate rather than copyDateNotNull because null is an allowed value here.
     */
    public void setDateModified(@Nullable Date dateModified) {
        updating();
        this.dateModified = DateUtils.copyDate(dateModified);
        update();
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated) {
        updating();
        this.userCreated = userCreated;
        update();
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        updating();
        this.dateCreated = DateUtils.copyDate(dateCreated);
        update();
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public void setStatus(DocumentStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    public List<BudgetPlanItem> getItems() {
        return items;
    }

    /**
     * The list is kept as given, and the assignment is still placed between updating() and
     * update() even though the field is transient.
     */
    public void setItems(List<BudgetPlanItem> items) {
        updating();
        this.items = items;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(@org.jetbrains.annotations.NotNull Date startDate) {
        updating();
        this.startDate = DateUtils.copyDate(startDate);
        update();
    }

    /**
     * The template is "{type status #number on date}", with %tF printing the start date as
     * year-month-day after the default entity text.
     */
    public String toStringOverride() {
        return String.format("%s {%s %s #%s on %tF}", resto.db.Entity.defaultToString(this), budgetType, status, documentNumber, startDate);
    }

}
