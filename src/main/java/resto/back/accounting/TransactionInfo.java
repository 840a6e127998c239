/*
 * Holds one accounting operation as a persisted data record: its id, date, type, account,
 * counteragents and sum, plus the document, session, terminal, department and cash-flow data that
 * tie it to its origin. The full constructor copies the date and derives the document type from
 * the transaction type. Date setters copy their argument, while the Max and Min variants merge a
 * new date into the stored one. The record reports its department through Departmentable. toString
 * relabels account, counteragent and sign when the object is an AccountRegisterRecord.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.back.employees.PenaltyOrBonusType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.front.card.AuthData;
import resto.utils.DateUtils;

@DataClass
public class TransactionInfo implements Departmentable {

    /**
     * Уникальный идентификатор операции
     */
    @NotNull
    private Guid id;

    /**
     * Stored as a copy in both the constructor and setDate, so later changes to the caller's Date
     * object do not alter this record.
     */
    @NotNull
    private Date date;

    @Nullable
    private String number;

    @DefaultNull
    @Nullable
    private Guid documentId;

    @NotNull
    private TransactionType type;


    /**
     * Filled from the type in the full constructor only. setType does not update it, so code
     * changing the type must set both fields if they need to agree.
     */
    @DefaultNull
    @Nullable
    private DocumentType documentType;

    @DefaultNull
    @Nullable
    private PenaltyOrBonusType penaltyOrBonusType;


    /**
     * No nullness annotation, and neither the constructor nor setAccount checks the argument.
     */
    private Account account;

    @DefaultNull
    @Nullable
    private User counterAgent;

    @DefaultNull
    @Nullable
    private User secondCounterAgent;

    /**
     * The initial zero gives an instance built by the no-argument constructor a non-null sum until
     * one is set.
     */
    @NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    @DefaultNull
    @Nullable
    private String comment;

    @DefaultNull
    @Nullable
    private Date dateSecondary;

    @DefaultNull
    @Nullable
    private Date dateCreated;

    @DefaultNull
    @Nullable
    private Date dateModified;

    @DefaultNull
    @Nullable
    private User userModified;

    @DefaultNull
    @Nullable
    private CafeSessionProperties session;

    @DefaultNull
    @Nullable
    private AuthData auth;

    @DefaultNull
    @Nullable
    private String authStr;

    @DefaultNull
    @Nullable
    private Terminal terminal;

    @DefaultNull
    @Nullable
    private Guid causeEventId;

    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    @DefaultNull
    @Nullable
    private Conception conception;

    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    @DefaultNull
    @Nullable
    private String cashOrderNumber;


    /**
     * Leaves id and date null even though their getters are marked NotNull. Instances built this
     * way must have setId and setDate called before those getters are relied on.
     */
    @ConstructorWithoutArgs
    protected TransactionInfo() {
        this.id = null;
        this.date = null;
    }

    public TransactionInfo(@NotNull Guid id,
                           @NotNull Date date,
                           @Nullable String number,
                           @NotNull TransactionType type,
                           @Nullable PenaltyOrBonusType penaltyOrBonusType,
                           Account account,
                           @Nullable User counterAgent,
                           @Nullable User secondCounterAgent,
                           @NotNull BigDecimal sum,
                           @Nullable String comment,
                           @Nullable DepartmentEntity department,
                           @Nullable CashFlowCategory cashFlowCategory,
                           @Nullable String cashOrderNumber) {

        this.id = id;
        // Uses the not-null copy variant because date is required. The nullable date fields use
        // copyDate instead.
        this.date = DateUtils.copyDateNotNull(date);
        this.number = number;
        this.type = type;
        // Assigned only here, so the document type reflects the type passed at construction.
        this.documentType = DocumentType.fromTransactionType(type);
        this.penaltyOrBonusType = penaltyOrBonusType;
        this.account = account;
        this.counterAgent = counterAgent;
        this.secondCounterAgent = secondCounterAgent;
        // Stored without copying, which is enough because BigDecimal values are immutable.
        this.sum = sum;
        this.comment = comment;
        this.department = department;
        this.cashFlowCategory = cashFlowCategory;
        this.cashOrderNumber = cashOrderNumber;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    @Nullable
    public String getNumber() {
        return number;
    }

    public void setNumber(@Nullable String number) {
        this.number = number;
    }

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        this.documentId = documentId;
    }

    @NotNull
    public TransactionType getType() {
        return type;
    }

    @Nullable
    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    public Account getAccount() {
        return account;
    }

    @Nullable
    public User getCounterAgent() {
        return counterAgent;
    }

    @Nullable
    public User getSecondCounterAgent() {
        return secondCounterAgent;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(@Nullable Date dateModified) {
        this.dateModified = DateUtils.copyDate(dateModified);
    }

    public void setDateModifiedMax(@Nullable Date dateModified) {
        // Keeps whichever of the stored and given dates ranks higher under
        // DATE_NULL_FIRST_ORDERING, so repeated calls keep the maximum. Ordering.max returns one
        // of its arguments, so unlike setDateModified the chosen Date is stored without a copy.
        this.dateModified = DateUtils.DATE_NULL_FIRST_ORDERING.max(this.dateModified, dateModified);
    }
    @Nullable
    public Date getDateSecondary() {
        return dateSecondary;
    }

    public void setDateSecondary(@Nullable Date dateSecondary) {
        this.dateSecondary = DateUtils.copyDate(dateSecondary);
    }

    public void setDateSecondaryMax(@Nullable Date dateSecondary) {
        // Works like setDateModifiedMax: it keeps the higher-ranked date under the null-first
        // ordering, and the argument is stored uncopied when chosen.
        this.dateSecondary = DateUtils.DATE_NULL_FIRST_ORDERING.max(this.dateSecondary, dateSecondary);
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    public void setDateCreatedMin(@Nullable Date dateCreated) {
        // Keeps the lower-ranked date under DATE_NULL_LAST_ORDERING, so repeated calls keep the
        // earliest creation date seen. As with the Max setters, the chosen argument is stored
        // without a copy.
        this.dateCreated = DateUtils.DATE_NULL_LAST_ORDERING.min(this.dateCreated, dateCreated);
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        this.userModified = userModified;
    }

    @Nullable
    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(@Nullable CafeSessionProperties session) {
        this.session = session;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    @Nullable
    public AuthData getAuth() {
        return auth;
    }

    public void setAuth(@Nullable AuthData auth) {
        this.auth = auth;
    }

    @Nullable
    public String getAuthStr() {
        return authStr;
    }

    public void setAuthStr(@Nullable String authStr) {
        this.authStr = authStr;
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(@Nullable Terminal terminal) {
        this.terminal = terminal;
    }

    @Nullable
    public Guid getCauseEventId() {
        return causeEventId;
    }

    public void setCauseEventId(@Nullable Guid causeEventId) {
        this.causeEventId = causeEventId;
    }

    public void setCounterAgent(@Nullable User counterAgent) {
        this.counterAgent = counterAgent;
    }

    public void setId(@NotNull Guid id) {
        this.id = id;
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDateNotNull(date);
    }

    public void setType(@NotNull TransactionType type) {
        this.type = type;
    }

    public void setPenaltyOrBonusType(@Nullable PenaltyOrBonusType penaltyOrBonusType) {
        this.penaltyOrBonusType = penaltyOrBonusType;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@Nullable DocumentType documentType) {
        this.documentType = documentType;
    }

    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }

    @Nullable
    public String getCashOrderNumber() {
        return cashOrderNumber;
    }

    public void setCashOrderNumber(@Nullable String cashOrderNumber) {
        this.cashOrderNumber = cashOrderNumber;
    }

    @Override
    public String toString() {
        // These default labels are used for plain TransactionInfo instances and any subclass other
        // than AccountRegisterRecord.
        String accountText = "account";
        String secondCounterAgentText = "secondCounterAgent";
        String counterAgentText = "counterAgent";
        // toPlainString avoids exponent notation, so a value scaled like 1E+2 prints as 100.
        String sumText = sum.toPlainString();

        // For an AccountRegisterRecord, the direction flag renames the fields and sets the sign.
        // With the flag true, the labels are fromAccount, fromCounterAgent for the second
        // counteragent and toCounterAgent, and the sum prints as stored. With it false, the labels
        // flip and a sum of 100 prints as -100.
        if (this instanceof AccountRegisterRecord) {
            final AccountRegisterRecord accountRegisterRecord = (AccountRegisterRecord) this;
            final boolean fromTo = accountRegisterRecord.isToFlag();

            accountText = (fromTo ? "from" : "to") + "Account";
            secondCounterAgentText = (fromTo ? "from" : "to") + "CounterAgent";
            counterAgentText = (fromTo ? "to" : "from") + "CounterAgent";
            sumText = (fromTo
                    ? this.getSum()
                    : this.getSum().negate())
                    .toPlainString();
        }

        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder();
        // A null comment prints as empty quotes, while the other nullable fields are appended as
        // they are and print as null. The key/value order here is fixed by this chain.
        sb.append(getClass().getSimpleName()).append("{")
                .append("id=").append(id)
                .append(", date=").append(DateUtils.format(DateUtils.TIMESTAMP_FORMAT, date))
                .append(", dateSecondary=").append(DateUtils.format(DateUtils.TIMESTAMP_FORMAT, dateSecondary))
                .append(", number='").append(number).append('\'')
                .append(", type=").append(type)
                .append(", ").append(accountText).append("=").append(account)
                .append(", ").append(secondCounterAgentText).append("=").append(secondCounterAgent)
                .append(", ").append(counterAgentText).append("=").append(counterAgent)
                .append(", sum=").append(sumText)
                .append(", comment='").append((comment == null) ? "" : comment).append('\'')
                .append(", conception=").append(conception)
                .append(", cashFlowCategory=").append(cashFlowCategory)
                .append(", documentId=").append(documentId)
                .append(", documentType=").append(documentType)
                .append(", department=").append(department)
                .append('}');
        return sb.toString();
    }
}
