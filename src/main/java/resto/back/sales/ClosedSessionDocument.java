/*
 * Persists the acceptance of one closed cash session: it copies the session's group, id and
 * number, and holds the default shortage and surplus accounts and counteragents, an optional
 * department and one item per session transaction. When processed, it dates itself from the
 * matching close-session event and loads the current period's transaction infos for the session.
 * It then hands each item its transaction so the item posts correcting entries against this
 * document, and writes the combined item status and an accept date back onto the event. Undoing
 * removes every transaction posted for this document and clears the event's status and accept
 * date.
 */
package resto.back.sales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
@DependsOn({CloseSessionEvent.class, CafeSessionTransaction.class})
public class ClosedSessionDocument extends ProcessableDocument<ClosedSessionDocumentItem> implements DepartmentableEntity, SessionBase {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Property paths for queries: the id inside the embedded session, and the department field.
    public static final Property<Guid> SESSION_ID = new Property<>("session.id");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    // Embedded snapshot of the session's group, id and number; doProcess uses it to find the close
    // event and the session's transactions.
    @Embedded
    private CafeSessionProperties session;

    // Target account for shortage entries; items fall back to the cafe's other-expense account
    // when this is null.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragentShortage;

    // Target account for surplus entries; items fall back to the cafe's other-income account when
    // this is null.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User counteragentSurplus = null;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    // Owned by each item's document field; saving or deleting the document cascades to the items,
    // and an item dropped from the list is deleted as an orphan.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ClosedSessionDocumentItem> items;

    // No-argument constructor for the persistence layer; it only makes sure the item list is never
    // null.
    protected ClosedSessionDocument() {
        items = new ArrayList<ClosedSessionDocumentItem>();
    }

    // Numbers the document with the session number as text and dates it with the current time;
    // items start empty and are added later through addItem.
    public ClosedSessionDocument(ICafeSession session, Account accountShortage, User counteragentShortage, Account accountSurplus, @Nullable DepartmentEntity department, @Nullable Conception conception) {
        super(Integer.toString(session.getNumber()), new Date());
        this.session = new CafeSessionProperties(session);
        this.accountShortage = accountShortage;
        this.counteragentShortage = counteragentShortage;
        this.accountSurplus = accountSurplus;
        items = new ArrayList<ClosedSessionDocumentItem>();
        this.department = department;
        setConception(conception);
    }

    @Override
    protected void doProcess() {
        // A missing event is only logged: processing still goes on, the date falls back to the
        // operation date, and the event update at the end is skipped.
        CloseSessionEvent event = RestoServiceLocator.get(CloseSessionEventsDao.class).findCloseSessionEvent(session);
        if (event == null) {
            LOG.warn.format("Cannot find %s during processing %s", session, this);
        }
        if (event != null && event.getCloseDate() != null)
            setDateIncoming(event.getCloseDate());
        else
            setDateIncoming(TerminalSessionImpl.getOpDate());

        // Indexes the transaction infos by id so each item finds its transaction in one lookup; if
        // two infos share an id the later one wins, and a null result leaves the map empty.
        Collection<ClosedSessionTransactionInfo> transactions = SessionsService.getCurrentPeriodSessionTransactionInfos(session.getId());
        Map<Guid, ClosedSessionTransactionInfo> transactionsById = new HashMap<>();
        if (transactions != null) {
            for (ClosedSessionTransactionInfo tr : transactions)
                transactionsById.put(tr.getId(), tr);
        }

        // Folds item statuses: the first non-ACCEPTED status replaces ACCEPTED, and after that
        // only HASWARNINGS can replace it. Example: ACCEPTED, UNACCEPTED, ACCEPTED gives
        // UNACCEPTED; a later HASWARNINGS turns it into HASWARNINGS.
        ClosedSessionStatus commonStatus = ClosedSessionStatus.ACCEPTED;
        for (ClosedSessionDocumentItem item : getItems()) {
            ClosedSessionTransactionInfo transaction = transactionsById.get(item.getTransactionId());
            // Every item must match a transaction of the current period; one missing transaction
            // stops the whole processing with an exception.
            if (transaction == null)
                throw RestoException.format("Cannot find transaction %s when processing item of %s: %s", item.getTransactionId(), this, item);
            // Posts this item's reclassifying and surplus/shortage transactions against this
            // document before its status is read.
            item.process(transaction, this);
            ClosedSessionStatus itemStatus = item.getStatus();
            if (commonStatus == ClosedSessionStatus.ACCEPTED || itemStatus == ClosedSessionStatus.HASWARNINGS) {
                commonStatus = itemStatus;
            }
        }

        // The event is left untouched when it is absent, or when every item was accepted and the
        // event has no close date.
        if (event != null && (commonStatus != ClosedSessionStatus.ACCEPTED || event.getCloseDate() != null)) {
            // The changes to the event are made between updating() and update(), the same bracket
            // setSessionId uses on this document.
            event.updating();
            event.setSessionStatus(commonStatus);
            event.setAcceptDate(TerminalSessionImpl.getOpDate());
            event.update();
        }
    }

    @Override
    protected void doUndoProcess() {
        // Deletes every transaction recorded for this document, which includes those the items
        // posted during doProcess.
        RestoServiceLocator.get(EntityManager.class).deleteAll(RestoServiceLocator.get(TransactionsDao.class).getByDocument(this));

        CloseSessionEvent event = RestoServiceLocator.get(CloseSessionEventsDao.class).findCloseSessionEvent(session);
        // Clears only the status and accept date; the close date and the event itself are kept.
        if (event != null) {
            event.setAcceptDate(null);
            event.setSessionStatus(null);
        }
    }

    @Override
    public List<ClosedSessionDocumentItem> getModifiableItems() {
        // Returns the live list, so callers that change it change the persisted items.
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull ClosedSessionDocumentItem item) {
        items.add(item);
    }

    // Returns the single item for the transaction, or null when none matches; throws when two or
    // more items share the transaction id.
    @Nullable
    public ClosedSessionDocumentItem findItemByIdOrNull(Guid transactionId) {
        List<ClosedSessionDocumentItem> itemsById = getItems().stream().filter(it -> it.getTransactionId().equals(transactionId)).collect(Collectors.toList());
        if (itemsById.size() > 1)
            throw RestoException.format("Multiple document items with transaction %s found", transactionId);
        else if (itemsById.isEmpty())
            return null;
        else
            return itemsById.get(0);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SESSION_ACCEPTANCE;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        // Gives an empty set rather than null when no department is set, so callers can iterate
        // without a null check.
        return department == null ? Collections.<DepartmentEntity>emptySet() : Collections.singleton(department);
    }

    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(CafeSessionProperties session) {
        this.session = session;
    }

    @Override
    @Nullable
    public Guid getSessionId() {
        // Null when no session is embedded.
        return session != null ? session.getId() : null;
    }

    // Replaces the embedded session with a copy that keeps its group and number but carries the
    // new id; does nothing when no session is set, so it never creates one.
    public void setSessionId(@Nullable Guid sessionId) {
        if (session != null) {
            updating();
            session = new CafeSessionProperties(session.getGroup(), sessionId, session.getNumber());
            update();
        }
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    public void setAccountShortage(Account accountShortage) {
        this.accountShortage = accountShortage;
    }

    public User getCounteragentShortage() {
        return counteragentShortage;
    }

    public void setCounteragentShortage(User counteragentShortage) {
        this.counteragentShortage = counteragentShortage;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    public void setAccountSurplus(Account accountSurplus) {
        this.accountSurplus = accountSurplus;
    }

    public User getCounteragentSurplus() {
        return counteragentSurplus;
    }

    public void setCounteragentSurplus(User counteragentSurplus) {
        this.counteragentSurplus = counteragentSurplus;
    }

    // Replaces the whole list; since each item's document field owns the relation, the new items
    // need that field pointing at this document.
    public void setItems(@org.jetbrains.annotations.NotNull List<ClosedSessionDocumentItem> items) {
        this.items = items;
    }

}
