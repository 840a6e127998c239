/*
 * A budget plan as the budget services pass it: the header of the plan and its lines as records.
 * Built from a stored plan it copies the header and a record of every line.
 */
package resto.back.reports.budget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class BudgetPlanDocumentListRecord {

    private Guid budgetId;
    private Date startDate;
    private BudgetType budgetType;
    private DocumentStatus documentStatus;
    private String number;
    @Nullable
    private String comment;
    @Nullable
    private User userCreated;
    @Nullable
    private Date dateCreated;
    @Nullable
    private User userModified;
    @Nullable
    private Date dateModified;
    /**
     * Starts empty and is never reassigned, so it is never null; getItems returns this list
     * itself, and callers add lines to it directly.
     */
    @NotNull
    private List<BudgetPlanDocumentItemListRecord> items = new ArrayList<>();

    /**
     * Leaves every field null except the empty items list; the setters fill the rest.
     */
    public BudgetPlanDocumentListRecord() {
    }

    /**
     * Start, creation and modification dates go through DateUtils.copyDate, while id, type,
     * status, number, comment and users are assigned as the plan returns them.
     */
    public BudgetPlanDocumentListRecord(@NotNull BudgetPlan plan) {
        this.budgetId = plan.getId();
        this.startDate = DateUtils.copyDate(plan.getStartDate());
        this.budgetType = plan.getBudgetType();
        this.documentStatus = plan.getStatus();
        this.number = plan.getDocumentNumber();
        this.comment = plan.getComment();
        this.userCreated = plan.getUserCreated();
        this.dateCreated = DateUtils.copyDate(plan.getDateCreated());
        this.userModified = plan.getUserModified();
        this.dateModified = DateUtils.copyDate(plan.getDateModified());
        // Appends one record per plan line, in the order plan.getItems() iterates, to the list the
        // field initializer created.
        for (BudgetPlanItem item : plan.getItems()) {
            items.add(new BudgetPlanDocumentItemListRecord(item));
        }
    }

    public Guid getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(Guid budgetId) {
        this.budgetId = budgetId;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Goes through DateUtils.copyDate like the plan constructor; most other setters assign the
     * argument directly.
     */
    public void setStartDate(Date startDate) {
        this.startDate = DateUtils.copyDate(startDate);
    }

    public BudgetType getBudgetType() {
        return budgetType;
    }

    public void setBudgetType(BudgetType budgetType) {
        this.budgetType = budgetType;
    }

    public DocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(DocumentStatus documentStatus) {
        this.documentStatus = documentStatus;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    /**
     * The creating user, creation date and modifying user have no setters, so only the plan
     * constructor fills them; a record made with the no-arg constructor keeps them null.
     */
    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    /**
     * Unlike the other audit fields, the modification date can be set after construction, and it
     * goes through DateUtils.copyDate.
     */
    public void setDateModified(@Nullable Date dateModified) {
        this.dateModified = DateUtils.copyDate(dateModified);
    }

    @NotNull
    public List<BudgetPlanDocumentItemListRecord> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // Shows only the number of lines, not the lines themselves, so the text stays short for
        // plans with many lines.
        return "BudgetPlanDocumentListRecord{" + budgetType + " " + number + " " + startDate + " " + documentStatus + ", items=" + items.size() + '}';
    }
}
