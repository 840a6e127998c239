/*
 * Header of an outgoing service document that decides which sale events end up in the same
 * document. specificEquals and getHashKeys use only the default revenue account and the session,
 * so events with different orders or departments can still share a header. A header is built
 * either from sale event data or from a stored document, and its remaining fields are copied onto
 * new documents by the processor.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.services.OutgoingService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Заголовок документа "расход(услуги)". Равенство заголовков определяется счетом и сессией.
 */
public class OutgoingServiceHeader extends DocumentHeader {

    private Date contractDate;

    private Account defaultAccount;

    private User supplier;

    private String docNumber;

    private Date dueDate;

    /**
     * Служащий, к которому будет отнесена сумма в бухучете
     */
    private User employeePassToAccount;

    private Date incomingDate;

    private String incomingDocumentNumber;

    private String comment;

    private Guid orderId;

    private DepartmentEntity department;

    /**
     * A null default account falls back to the cafe's cash registers account, so headers that
     * match on account never hold null here unless that setup value is null.
     */
    public OutgoingServiceHeader(@NotNull ZonedDateTime dateIncoming, @Nullable Conception conception, Guid sessionId, Account defaultAccount, Date incomingDate, Guid orderId, DepartmentEntity department) {
        super(dateIncoming, conception, sessionId);
        this.defaultAccount = defaultAccount != null ? defaultAccount : CafeSetup.getCafe().getAccounts().getCashRegistersAccount();
        this.incomingDate = DateUtils.copyDate(incomingDate);

        this.orderId = orderId;
        this.department = department;
    }

    /**
     * Rebuilds a header from a stored document, using its revenue account as the default account.
     * It therefore equals headers made from events with the same account and session.
     */
    public OutgoingServiceHeader(@NotNull OutgoingService doc) {
        this(doc.getDateTimeIncoming(), doc.getConception(), doc.getSessionId(), doc.getRevenueAccount(), doc.getIncomingDate(), doc.getOrderId(), doc.getDepartment());
    }

    @Override
    protected boolean specificEquals(Object obj) {
        if (!(obj instanceof OutgoingServiceHeader)) return false;
        OutgoingServiceHeader header = (OutgoingServiceHeader) obj;
        // Within this check, orderId, department, dates and the other fields play no part.
        return Objects.equal(defaultAccount, header.defaultAccount) && Objects.equal(getSessionId(), header.getSessionId());
    }

    @NotNull
    @Override
    @SuppressWarnings("StaticPseudoFunctionalStyleMethod")
    protected List<Object> getHashKeys() {
        // Uses the same two fields as specificEquals, keeping hash keys consistent with equality.
        return Arrays.<Object>asList(getDefaultAccount(), getSessionId());
    }

    public Date getContractDate() {
        return contractDate;
    }

    public void setContractDate(Date contractDate) {
        this.contractDate = DateUtils.copyDate(contractDate);
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    /**
     * defaultAccount takes part in equality and hash keys, so changing it on a header already held
     * as a key changes which documents it matches.
     */
    public void setDefaultAccount(Account defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(User supplier) {
        this.supplier = supplier;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = DateUtils.copyDate(dueDate);
    }

    public User getEmployeePassToAccount() {
        return employeePassToAccount;
    }

    public void setEmployeePassToAccount(User employeePassToAccount) {
        this.employeePassToAccount = employeePassToAccount;
    }

    public Date getIncomingDate() {
        return incomingDate;
    }

    public void setIncomingDate(Date incomingDate) {
        this.incomingDate = DateUtils.copyDate(incomingDate);
    }

    public String getIncomingDocumentNumber() {
        return incomingDocumentNumber;
    }

    public void setIncomingDocumentNumber(String incomingDocumentNumber) {
        this.incomingDocumentNumber = incomingDocumentNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }
}
