/*
 * Static helpers that apply edits to accounting transactions and move them between departments.
 * updateTransaction routes a record's changes one of three ways: penalty/bonus transactions go to
 * EmployeeHelper; a department change replaces the transaction with a clone under a fresh id and
 * then purges report items that pointed at the old id, through deleteClosedSessionDocumentItems;
 * any other change is written onto the transaction in place. moveTransactionToDepartment keeps the
 * id instead, saving a DeletedEntity for the old department and reassigning the department. Each
 * method looks up EntityManager or DocumentsDao from RestoServiceLocator at call time, so the
 * locator must be ready before any call.
 */
package resto.back.accounting;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PenaltyOrBonusInfo;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.deleted.DeletedEntity;
import resto.index.IntervalCriteria;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class AccountingHelper {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keeps every non-deleted Account whose type group, read through Account.FUNCTION_TYPE_GROUP,
     * is in the given set, and returns them in a new HashSet; an empty set gives an empty result.
     */
    public static Set<Account> getAccountsByGroups(Set<AccountTypeGroup> typeGoups) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        return Sets.newHashSet(Iterables.filter(
            em.getAllNotDeletedCopy(Account.class),
            Predicates.compose(Predicates.in(typeGoups), Account.FUNCTION_TYPE_GROUP)));
    }

    /**
     * Добавление в сессию на обновление транзакции АУ со всеми проверками
     *
     * @param record new values
     * @param transaction to update
     * @return updated transaction
     */
    @NotNull
    public static AccountingTransaction updateTransaction(
            @NotNull AccountRegisterRecord record,
            AccountingTransaction transaction) {

        // Получаем старое и новое подразделения
        DepartmentEntity oldDepartment = transaction.getDepartment();
        DepartmentEntity newDepartment = record.getDepartment();

        // Обработка штрафоно и премий
        if (transaction instanceof PenaltyOrBonusTransaction) {
            PenaltyOrBonusTransaction penaltyOrBonusTransaction = (PenaltyOrBonusTransaction) transaction;

            // Записываем информацию по сессии и пользователю
            penaltyOrBonusTransaction.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> result =
                    EmployeeHelper.updatePenaltyOrBonusTransactionByRecord(penaltyOrBonusTransaction, record, false);
            AccountingTransaction updatedTransaction = Objects.requireNonNull(result.getSecond());

            return updatedTransaction;
        }

        // Проверка на наличие перемещения документа между подразделениями
        if (oldDepartment != null && !oldDepartment.equals(newDepartment)) {
            // Сохраняем оригинальный ID
            Guid oldId = transaction.getId();

            // Присваиваем новый ID
            Guid newId = Guid.next();

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(
                    "Moving transaction %s (assigning new id %s) from department %s to %s",
                    transaction, newId, oldDepartment, newDepartment));
            }

            // get modifiable transaction
            AccountingTransaction newTransaction = (AccountingTransaction) transaction.deepClone(newId);
            // update fields
            record.updateTransaction(newTransaction);

            // delete old transaction
            transaction.delete();
            // save new transaction
            newTransaction.save();

            // но транзакции могут быть в отчетах
            deleteClosedSessionDocumentItems(oldId);

            return newTransaction;
        }

        // Same department, or none before: the record writes onto the given instance and that same
        // instance is returned.
        record.updateTransaction(transaction);

        return transaction;
    }

    /**
     * Returns true only when the department really changes; false for a transaction without a
     * department or when the new one equals the old. A null newDepartment on a transaction that
     * has one counts as a change. The id stays, and only the DeletedEntity is saved here, not the
     * transaction itself.
     */
    public static boolean moveTransactionToDepartment(@NotNull AccountingTransaction transaction,
                                                      @Nullable DepartmentEntity newDepartment,
                                                      boolean saveOriginDepartment) {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DepartmentEntity oldDepartment = transaction.getDepartment();
        if (oldDepartment == null) {
            LOG.warn.format("Ignoring attempt to move global (Chain) transaction %s to %s", transaction, newDepartment);
            return false;
        }

        if (oldDepartment.equals(newDepartment)) {
            return false;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(
                    "Moving transaction %s from department %s to %s (%s). Deletion WILL be replicated to RMS.",
                    transaction,
                    transaction.getDepartment(),
                    newDepartment,
                    saveOriginDepartment ? "backing up origin" : "resetting origin")
            );
        }
        // Помечаем переносимую транзакцию как удаленную
        DeletedEntity deletedTx = new DeletedEntity(transaction, oldDepartment.getId());
        em.save(deletedTx);

        // With the flag, the backup setter is used; without it the origin department is cleared to
        // null.
        if (saveOriginDepartment) {
            transaction.setDepartmentWithBackup(newDepartment);
        } else {
            transaction.setDepartment(newDepartment);
            transaction.setOriginDepartment(null);
        }

        return true;
    }

    /**
     * Удаляем все ссылки на транзакцию в отчетах за период.
     */
    protected static void deleteClosedSessionDocumentItems(Guid transactionId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        IntervalCriteria<Date> insidePeriod = em.getCurrentPeriod(true);

        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        Collection<ClosedSessionDocument> closeSessionDocuments =
            documentsDao.getDocumentsReadOnly(ClosedSessionDocument.class, insidePeriod);

        for (ClosedSessionDocument document : closeSessionDocuments) {
            // Matching ids are gathered first because the loaded documents are read-only and are
            // edited only through a copy.
            List<Guid> itemsToDelete = new ArrayList<Guid>();
            for (ClosedSessionDocumentItem item : document.getItems()) {
                if (item.getTransactionId().equals(transactionId)) {
                    itemsToDelete.add(item.getId());

                    LOG.warn.format("Deleting item referencing transaction %s from %s: %s", transactionId, document,
                            item);
                }
            }

            if (!itemsToDelete.isEmpty()) {
                // Мы работаем с readonly объектами, поэтому строим собственную копию
                ClosedSessionDocument copy = XMLConverter.INSTANCE.deepClone(document, false);
                copy.getModifiableItems().removeIf(i -> itemsToDelete.contains(i.getId()));
                // Saving with the copy's own status keeps the document's status unchanged.
                copy.saveWithStatus(copy.getStatus());
            }
        }
    }
}
