/*
 * Represents a payroll document bound to one department and a date interval from dateFrom to
 * dateTo, and acts as a time-table item keyed by that department. Every path that changes dateTo
 * or dateIncoming goes through setDateToInternal, which writes the same date into both fields, and
 * validate checks that they stay equal. The document holds no rows of its own: createRecord loads
 * payroll items through PayrollService. On user save, deletion is refused while accounting
 * transactions reference the document, and restoring or creating is refused when another live
 * payroll of the same department has an overlapping interval.
 */
package resto.back.employees.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

/**
 * Документ "начисление".<br>
 * Привязывается к отчетному периоду, но по интерфейсу TimeTableItem не является меткой.<br>
 * При удалении проверяет, что не осталось привязанных проводок.<br>
 *
 * dateTo должно равняться dateIncoming.
 */
@Entity
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@Access(value = AccessType.FIELD)
public class Payroll extends AbstractDocument<DocumentItem.None>
    implements KeyedTimeTableItem<DepartmentEntity>, DepartmentableEntity {

    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Payroll() {
    }

    public Payroll(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String documentNumber,
                   @org.jetbrains.annotations.NotNull Date dateIncoming,
                   @org.jetbrains.annotations.NotNull Date dateTo,
                   @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id, documentNumber, dateIncoming);
        this.dateFrom = DateUtils.copyDateNotNull(dateIncoming);
        // dateTo is first set to MAX_DATE so that setDateToInternal compares against a real date.
        // For example, with dateIncoming Jan 1 and dateTo Jan 31, the result is dateFrom Jan 1 and
        // dateTo and dateIncoming both Jan 31. If dateTo is MAX_DATE itself, nothing is written
        // and dateIncoming keeps the value given to super.
        this.dateTo = DateUtils.MAX_DATE;
        setDateToInternal(dateTo);
        this.department = department;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PAYROLL;
    }

    /**
     * Строки документа неизменны.<br>
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public List<DocumentItem.None> getItems() {
        // Always empty, because the document stores no rows; the payroll lines are read from
        // PayrollService only when a full record is built.
        return Collections.emptyList();
    }


    /**
     * Изменяемые строки документа.
     * @return null, всегда (строки неизменны)
     */
    @Nullable
    @Override
    protected List<DocumentItem.None> getModifiableItems() {
        return null;
    }

    /**
     * Добавление новой строки в документ.
     * Т.к. строки неизменны, при вызове всегда выбрасывается UnsupportedOperationException.
     * @throws UnsupportedOperationException при вызове всегда
     */
    @Override
    public void addItem(@org.jetbrains.annotations.NotNull DocumentItem.None item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DepartmentEntity getKey() {
        // The department is the time-table key, so payroll intervals are grouped and compared per
        // department.
        return getDepartment();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateFrom() {
        return dateFrom;
    }
    @Override
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        // The assignment is wrapped between updating() and update(), the same bracket every setter
        // in this class uses.
        updating();
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        update();
    }
    @NotNull
    private Date dateFrom;


    /**
     * Дата до которой завершены начисления.
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public Date getDateTo() { return dateTo;}

    @Override
    public void setDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        setDateToInternal(newDateTo);
    }
    @NotNull
    private Date dateTo;

    private void setDateToInternal(@org.jetbrains.annotations.NotNull Date newDateTo) {
        // When the date is unchanged, the update bracket is skipped entirely, so setting the same
        // date again causes no update.
        if (!DateUtils.areEqual(dateTo, newDateTo)) {
            updating();
            dateTo = DateUtils.copyDateNotNull(newDateTo);
            // dateIncoming points to the same Date instance as dateTo; this keeps the equality
            // that validate and onBeforeUserSave depend on.
            dateIncoming = dateTo;
            update();
        }
    }

    @Override
    public void extendDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        // The new date is not compared with the current dateTo, so an earlier date moves dateTo
        // backwards. The clamp to getDateToLimit only changes dates later than MAX_DATE.
        setDateTo(Ordering.natural().min(getDateToLimit(), newDateTo));
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateToLimit() {
        return DateUtils.MAX_DATE;
    }

    @Override
    public void setDateIncoming(@org.jetbrains.annotations.NotNull Date newDateIncoming) {
        // Redirected to setDateTo so that dateIncoming can never be changed without dateTo.
        setDateTo(newDateIncoming);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }
    @Override
    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private DepartmentEntity department;

    @org.jetbrains.annotations.NotNull
    @Override
    public DateInterval getDateInterval() {
        // A new interval is built on each call from the current fields; later setter calls do not
        // change an interval already returned.
        return new DateInterval(dateFrom, dateTo);
    }

    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");


    @Override
    public Set<DepartmentEntity> getDepartments() {
        return Collections.singleton(department);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        // Aligns dateTo with dateIncoming before the base save hook runs; when they already match,
        // setDateToInternal changes nothing.
        setDateTo(getDateIncoming());
        super.onBeforeUserSave(oldDocument, newStatus);
    }

    /**
     * Проверка правильности документа
     * @param info контейнер для ошибок валидации.
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        TimeTableItem.validateDates(this, info);
        // Reported as a validation error rather than thrown, so it is collected in info together
        // with the date checks above.
        if (!DateUtils.areEqual(dateTo, getDateIncoming())) {
            info.error("Field dateTo must be equal to dateIncoming");
        }
    }

    /**
     * Короткая информация документа.
     */
    public PayrollDocumentListRecord createBriefRecord() {
        PayrollDocumentListRecord result = new PayrollDocumentListRecord();
        result.copyFrom(super.createRecord());
        result.setDepartment(getDepartment());
        result.setDateInterval(getDateInterval());
        result.setDeleted(getStatus() == DocumentStatus.DELETED);
        // Processed is derived only from status: every document that is not deleted counts as
        // processed.
        result.setProcessed(!result.isDeleted()); // проведён, если не удалён
        return result;
    }

    @UsesDB
    @Override
    public PayrollDocumentListRecord createRecord() {
        // Needs the database, because the items are fetched by this document's id.
        return createRecord(PayrollService.getPayrollItems(getId()));
    }

    protected PayrollDocumentListRecord createRecord(List<PayrollItem> items) {
        PayrollDocumentListRecord result = createBriefRecord();
        // The tree set sorts the names and drops duplicates: employees Bob, Ann and Bob give the
        // summary "Ann, Bob".
        SortedSet<String> employees = Sets.newTreeSet();
        for (PayrollItem item : items) {
            result.add(item);
            employees.add(item.getEmployee().getName());
        }
        result.setDocumentSummary(Joiner.on(", ").join(employees));
        return result;
    }

    @Override
    public void setStatus(DocumentStatus status) {
        // NEW is replaced by PROCESSED, so this setter never stores NEW.
        super.setStatus(status == DocumentStatus.NEW ? DocumentStatus.PROCESSED : status);
    }

    @Override
    public void validateOnUserSave(DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        // Exactly one check applies: deleting, restoring from DELETED, or saving as NEW. Other
        // status changes of a live document pass without an overlap check.
        if (newStatus == DocumentStatus.DELETED) {
            // Any transaction linked to this document blocks deletion, whatever its amount.
            Collection<AccountingTransaction> payTransactions = RestoServiceLocator.get(TransactionsDao.class).getByDocument(this);
            if (!payTransactions.isEmpty())
                throw DisplayableException.error(RestoServerErrors.Document_payroll_deletion_denied_with_linked_transactions);
        } else if (getStatus() == DocumentStatus.DELETED) {
            // The current status is still DELETED here, so this branch covers restoring the
            // document to any non-deleted status.
            if (hasIntersectIntervals())
                throw DisplayableException.error(RestoServerErrors.Document_payroll_restore_denied_with_date_interval_intersection);
        } else if (newStatus == DocumentStatus.NEW && hasIntersectIntervals()) {
            throw DisplayableException.error(RestoServerErrors.Document_payroll_new_denied_with_date_interval_intersection);
        }
    }

    private boolean hasIntersectIntervals() {
        boolean hasIntersects = false;
        // Loads the brief list of all payrolls and keeps only those of this document's department.
        List<PayrollDocumentListRecord> payrolls = PayrollService.getBriefPayrollList().stream()
                .filter(d -> d.getDepartment().equals(getDepartment()))
                .collect(Collectors.toList());

        for(PayrollDocumentListRecord payrollRecord : payrolls) {
            // This document is skipped by id, and deleted documents are ignored. Any other
            // interval that intersects sets the flag; the loop still runs through every record.
            if (!Objects.equals(payrollRecord.getDocumentID(), getId())
                    && !payrollRecord.isDeleted()
                    && payrollRecord.getDateInterval().isIntersects(getDateInterval()))
            {hasIntersects = true;}
        }

        return hasIntersects;
    }
}
