/*
 * A persisted base class for incoming invoice documents. It adds the employee to whom the payment
 * is passed, the supplier's own document number and date, and two optional delivery-check flags.
 * Deleting a document also deletes every accounting transaction that is linked to it. Undoing
 * partial processing removes only the transactions of the given items. Validation of a manually
 * paid document forbids switching the payment employee while the document stays processed.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractIncomingDocument<TItem extends AbstractInvoiceItem> extends AbstractInvoiceDocument<TItem>
{

    /**
     * These property constants name the persisted fields by string, so each string must match its
     * field's name exactly.
     */
    public static final Property<User> EMPLOYEE_PASS_TO_ACCOUNT = new Property<>("employeePassToAccount");
    public static final Property<String> INCOMING_DOCUMENT_NUMBER = new Property<>("incomingDocumentNumber");
    public static final Property<Date> INCOMING_DATE = new Property<>("incomingDate");
    public static final ComparableProperty<Date> DUE_DATE = new ComparableProperty<>("dueDate");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User employeePassToAccount;

    @DefaultNull
    private String incomingDocumentNumber;

    @DefaultNull
    private Date incomingDate;

    /**
     * A three-state value in which null means the check was never recorded.
     */
    @DefaultNull
    @Nullable
    private Boolean deliveryOnTime;

    @DefaultNull
    @Nullable
    private Boolean matchesToTheOrder;

    protected AbstractIncomingDocument(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber)
    {
        super(dateIncoming, supplier, documentNumber);
    }

    protected AbstractIncomingDocument()
    {
    }

    @Override
    public void doUndoProcessPartially(Collection<TItem> itemsToUnprocess)
    {
        // No other state is reverted here; only the accounting transactions of the given items are
        // removed.
        removeItemsAccountingTransactions(itemsToUnprocess);
    }

    @Override
    public List<TItem> getModifiableItems()
    {
        // Returns the backing list itself, so changes through it alter the document's items
        // directly.
        return items;
    }

    /**
     * Помимо всего прочего, удаляет все связанные бизнес-операции
     */
    @Override
    protected void processDeletion() {
        // The parent deletion runs first; then every transaction that the DAO returns for this
        // document is deleted.
        super.processDeletion();
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // The transactions are copied into a new list, so deleteAll receives a list of its own
        // rather than the collection the DAO returned.
        List<AccountingTransaction> transactions = new ArrayList<>(transactionsDao.getByDocument(this));
        RestoServiceLocator.get(EntityManager.class).deleteAll(transactions);
    }

    /**
     * Проверяет, что у проведённой накладной нельзя сменить сотрудника,
     * к которому проводится платеж
     */
    @Override
    protected void validateManuallyPayedDocument(DocumentStatus newStatus, AbstractInvoiceDocument<TItem> oldDocument) {
        super.validateManuallyPayedDocument(newStatus, oldDocument);

        // The cast runs before the null check; casting a null is allowed and yields null.
        AbstractIncomingDocument<TItem> oldServiceDocument = (AbstractIncomingDocument<TItem>) oldDocument;
        // Throws only when the document was processed and stays processed. Example: changing the
        // employee from A to B throws, setting one where there was none throws, and clearing A to
        // null is allowed.
        if (oldDocument != null
                // Старая накладная проведена
                && oldDocument.getStatus() == DocumentStatus.PROCESSED
                && newStatus == DocumentStatus.PROCESSED
                // Сотрудник, к которому проводится платеж, не сброшен в новой накладной
                && (oldServiceDocument.getEmployeePassToAccount() == null || employeePassToAccount != null)
                // Данные по сотруднику отличаются в старом и новом документе
                && !Objects.equal(oldServiceDocument.getEmployeePassToAccount(), employeePassToAccount)) {

            throw DisplayableException.error(
                    RestoServerErrors.Document_cannot_change_employee_pass_to_account_due_to_payment_transactions
            );
        }
    }

    public User getEmployeePassToAccount()
    {
        return employeePassToAccount;
    }

    public void setEmployeePassToAccount(User employeePassToAccount)
    {
        this.employeePassToAccount = employeePassToAccount;
    }

    public String getIncomingDocumentNumber()
    {
        return incomingDocumentNumber;
    }

    public void setIncomingDocumentNumber(String incomingDocumentNumber)
    {
        this.incomingDocumentNumber = incomingDocumentNumber;
    }

    public Date getIncomingDate()
    {
        return incomingDate;
    }

    public void setIncomingDate(Date incomingDate)
    {
        // The setter stores a copy made by DateUtils.copyDate, while the getter returns the stored
        // instance itself.
        this.incomingDate = DateUtils.copyDate(incomingDate);
    }

    @Nullable
    public Boolean isDeliveryOnTime()
    {
        return deliveryOnTime;
    }

    public void setDeliveryOnTime(@Nullable Boolean deliveryOnTime)
    {
        this.deliveryOnTime = deliveryOnTime;
    }

    @Nullable
    public Boolean isMatchesToTheOrder()
    {
        return matchesToTheOrder;
    }

    public void setMatchesToTheOrder(@Nullable Boolean matchesToTheOrder)
    {
        this.matchesToTheOrder = matchesToTheOrder;
    }
}
