/*
 * Serves the remote "sessions" operations used to accept closed cash sessions. It finds a
 * session's close event and gathers the session's transactions, taking them from the current
 * accounting period when the whole session lies inside it and otherwise querying the database. It
 * then filters those transactions and converts them into ClosedSessionTransactionInfo rows. It
 * also loads or saves the single non-deleted ClosedSessionDocument per session and lists sessions
 * by date range. All members are static and look up their collaborators through
 * RestoServiceLocator on each call.
 */
package resto.back.sales;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PayInOutTransaction;
import resto.back.employees.PaymentTable;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionInfo;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "sessions")
public class SessionsService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /*
        Интервал загрузки транзакций для приемки сессии. Возвращает null, если событие закрытия сессии не найдено
     */
    @Nullable
    private static DateInterval getTransactionsInterval(Guid sessionId) {
        // The interval runs from the event's open date to its close date; a session with no close
        // date gets DateUtils.MAX_DATE as its upper bound, so its interval stays open-ended.
        CloseSessionEvent event = getCloseEvent(sessionId);
        if (event != null) {
            Date from = event.getOpenDate();
            Date to = event.getCloseDate() != null ? event.getCloseDate() : DateUtils.MAX_DATE;
            return new DateInterval(from, to);
        }
        return null;
    }

    @Op
    @UsesDB
    public static boolean isClosedEvent(@Arg("sessionId") Guid sessionId) {
        CloseSessionEvent event = getCloseEvent(sessionId);
        // A missing event and an event without a close date both count as not closed.
        return (event != null) && (event.getCloseDate() != null);
    }

    @Nullable
    private static CloseSessionEvent getCloseEvent(Guid sessionId) {
        return RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionId(sessionId);
    }

    @Op
    @UsesDB
    public static Collection<ClosedSessionTransactionInfo> getSessionTransactions(@Arg("sessionId") Guid sessionId) {
        //сначала загружаем транзакции за текущий период (только по сессии)
        Collection<CafeSessionTransaction> transactions = RestoServiceLocator.get(RestoExecutor.class)
                .execNow(() -> getCurrentPeriodSessionTransactions(sessionId));
        // execNow runs the lookup inside the executor context that
        // getCurrentPeriodSessionTransactions asserts. A null result means there is no close event
        // or the session began before the current period, so every transaction with this session
        // id is read by criteria query instead.
        if (transactions == null) {
            //иначе загружаем все транзакции сессии из базы
            transactions = TypedCriteria.forClass(CafeSessionTransaction.class)
                    .add(CafeSessionTransaction.SESSION_ID.isEqualTo(sessionId))
                    .list();
        }
        // Both sources go through the same filtering, so the result does not depend on where the
        // transactions came from.
        return convertTransactions(transactions, sessionId);
    }

    /**
     * Keeps each transaction of the given session once, in input order. It drops closed
     * prepayments, tips, transactions whose salary department differs from the close event's
     * department, and anything other than pay-in/out, credit-order or card-order transactions.
     */
    private static Collection<ClosedSessionTransactionInfo> convertTransactions(@NotNull Collection<CafeSessionTransaction> transactions, Guid sessionId) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        List<ClosedSessionTransactionInfo> result = new ArrayList<>();
        Set<Guid> addedTransactions = new HashSet<>();
        for (CafeSessionTransaction t : transactions) {
            // Transactions of another session, or with a null session id when sessionId is
            // non-null, are skipped.
            if (!Objects.equals(sessionId, t.getSessionId())) {
                continue;
            }
            // Уже добавленные транзакции пропускаем
            if (addedTransactions.contains(t.getId())) {
                // An id is recorded only after a row is added, so a transaction listed twice
                // produces one row.
                continue;
            }
            if (t.getType() == TransactionType.PREPAY_CLOSED || t.getType() == TransactionType.PREPAY_CLOSED_RETURN) {
                continue;
            }
            //чаевые не принимаем через документы
            if (t.getType() == TransactionType.TIPS) {
                continue;
            }
            // The close event is looked up again for every transaction. With no event the
            // department check is skipped, and every remaining transaction passes it.
            CloseSessionEvent closeSessionEvent = getCloseEvent(sessionId);
            DepartmentEntity salaryDepartment = EmployeeHelper.findSalaryDepartmentForTransaction(paymentTable, t);
            if (closeSessionEvent != null && !Objects.equals(closeSessionEvent.getDepartment(), salaryDepartment)) {
                // такую транзакцию не записываем в документ сессии:
                // позже она будет перенесена в свой отдел
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Excluding transaction %s from acceptance of session %s: later it will be moved to %s. Transaction: %s",
                            t.getId(), closeSessionEvent.getId(), salaryDepartment, t));
                }
                continue;
            }
            // Only these three subtypes produce a row; any other subtype is skipped without being
            // recorded in addedTransactions.
            if (t instanceof PayInOutTransaction) {
                result.add(new ClosedSessionTransactionInfo((PayInOutTransaction) t));
                addedTransactions.add(t.getId());
            } else if (t instanceof CreditOrderTransaction) {
                result.add(new ClosedSessionTransactionInfo((CreditOrderTransaction) t));
                addedTransactions.add(t.getId());
            } else if (t instanceof CardOrderTransaction) {
                //Добавляем не-наличные платежи, оплаченные банковскими картами
                result.add(new ClosedSessionTransactionInfo((CardOrderTransaction) t));
                addedTransactions.add(t.getId());
            }
        }
        return result;
    }

    /*
        Возвращает null, если интервал не найден или начинается раньше текущего периода
     */
    @Nullable
    private static Collection<CafeSessionTransaction> getCurrentPeriodSessionTransactions(Guid sessionId) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        //сначала загружаем из текущего перода
        DateInterval transactionsInterval = getTransactionsInterval(sessionId);
        Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        if (transactionsInterval != null) {
            // The session is read from TransactionsDao only when its open date is on or after the
            // period start. For example, if the period starts on day P and the session opened on
            // day P+2, it is loaded; if it opened on day P-1, null is returned.
            if ((DateUtils.DATE_NULL_LAST_ORDERING
                    .compare(transactionsInterval.getDateFrom(), periodStartDate)) >= 0) {
                return RestoServiceLocator.get(TransactionsDao.class).getBySessionIds(Collections.singleton(sessionId));
            }
        }
        return null;
    }

    /*
        Возвращает null, если интервал не найден или начинается раньше текущего периода
        Должно запускаться только внутри экзекьютора базы
     */
    @Nullable
    public static Collection<ClosedSessionTransactionInfo> getCurrentPeriodSessionTransactionInfos(Guid sessionId) {
        // Inherits the executor-context assertion from getCurrentPeriodSessionTransactions, so
        // calling it outside the executor fails there.
        final Collection<CafeSessionTransaction> transactions = getCurrentPeriodSessionTransactions(sessionId);
        return transactions != null ? convertTransactions(transactions, sessionId) : null;
    }

    /*
        Возвращает true, если сессия приемлема
     */
    @Op
    public static boolean canAcceptSession(@Arg("sessionId") Guid sessionId) {
        // Both checks need a close event, and isClosedEvent also needs a close date, so an open
        // session or an unknown id gives false. The event is fetched twice.
        return (getTransactionsInterval(sessionId) != null) && isClosedEvent(sessionId);
    }

    @Op
    @UsesDB
    public static ClosedSessionDocument getClosedSessionDocument(@Arg("session") CafeSessionProperties session) {
        List<ClosedSessionDocument> docs = TypedCriteria.forClass(ClosedSessionDocument.class)
                .add(ClosedSessionDocument.SESSION_ID.isEqualTo(session.getId()))
                .add(ClosedSessionDocument.STATUS.isNotEqualTo(DocumentStatus.DELETED))
                .list();
        // Zero matches yields a new, unsaved document that uses the cafe's other-expense and
        // other-income accounts, and the close event's department and conception when an event
        // exists. One match is returned as is, and more than one is treated as a data error.
        switch (docs.size()) {
            case 0:
                CloseSessionEvent closeSessionEvent = RestoServiceLocator.get(CloseSessionEventsDao.class)
                        .findCloseSessionEvent(session);
                return new ClosedSessionDocument(session,
                        CafeSetup.getCafe().getAccounts().getOtherExpense(),
                        null,
                        CafeSetup.getCafe().getAccounts().getOtherIncome(),
                        closeSessionEvent != null ? closeSessionEvent.getDepartment() : null,
                        closeSessionEvent != null ? closeSessionEvent.getConception() : null);
            case 1:
                return docs.get(0);
            default:
                throw RestoException.format("There are more than one processed CloseSessionDocument for session %s: %s", session.getId(), docs);
        }
    }

    @Op(waitFlush = true)
    public static ClosedSessionStatus saveClosedSessionDocument(@Arg("document") ClosedSessionDocument document,
                                                                @Arg("withProcessing") boolean withProcessing) {
        // Throws a displayable error if a different non-deleted document already exists for the
        // session; re-saving the same document passes because its id matches.
        validateClosedSessionDocumentDuplication(document);
        User user = TerminalSessionImpl.get().back().getUserSafe();
        Date date = TerminalSessionImpl.get().getOperationTimestamp();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The flag chooses between saving with processing and saving while undoing processing;
        // both use the current user and the operation timestamp.
        if (withProcessing) {
            document.saveAndProcess(user, date);
        } else {
            document.saveAndUndoProcess(user, date);
        }
        // Reports the status of the first close event in the entity manager whose session id
        // matches the document's, or UNACCEPTED when there is none or it has no status (as after
        // saving without processing).
        return em.getAll(CloseSessionEvent.class).stream()
                .filter(cse -> cse.getSessionId().equals(document.getSessionId()))
                .findFirst().map(CloseSessionEvent::getSessionStatus)
                .orElse(ClosedSessionStatus.UNACCEPTED);
    }

    @Transactional
    private static void validateClosedSessionDocumentDuplication(ClosedSessionDocument csd) {
        ClosedSessionDocument existing = getNotDeletedCloseSessionDocumentForSessionEm(csd.getSessionId());
        if (existing != null && !Objects.equals(existing.getId(), csd.getId())) {
            throw DisplayableException.error(RestoServerResources.CLOSE_SESSION_DOCUMENT_EXISTS, csd.getSession().getNumber());
        }
    }

    @Transactional
    @Nullable
    public static ClosedSessionDocument getNotDeletedCloseSessionDocumentForSessionEm(@Nullable Guid sessionId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Reads from EntityManager.getAll rather than a database query. Objects.equals lets a null
        // sessionId match documents whose session id is null.
        Collection<ClosedSessionDocument> docs = em.getAll(ClosedSessionDocument.class).stream()
                .filter(csd -> csd.getStatus() != DocumentStatus.DELETED
                        && Objects.equals(csd.getSessionId(), sessionId))
                .collect(Collectors.toList());
        switch (docs.size()) {
            case 0:
                return null;
            case 1:
                return docs.iterator().next();
            default:
                throw RestoException.format("There are more than one processed CloseSessionDocument for session %s: %s", sessionId, docs);
        }
    }

    @Op
    public static boolean isSessionOpen(@Arg("date") Date date) {
        // True when searchOpenRange finds at least one event for the criterion
        // lessOrEqualsThan(date).
        return !RestoServiceLocator.get(CloseSessionEventsDao.class)
                .searchOpenRange(IntervalCriteria.lessOrEqualsThan(date)).isEmpty();
    }

    public static List<CafeSessionInfo> getSessions(@Arg("dateFrom") Date dateFrom,
                                                    @Arg("dateTo") Date dateTo) {
        List<CafeSessionInfo> result = new ArrayList<CafeSessionInfo>();

        CloseSessionEventsDao dao = RestoServiceLocator.get(CloseSessionEventsDao.class);

        // The range includes dateFrom; each matching event becomes one CafeSessionInfo, in DAO
        // order.
        Collection<CloseSessionEvent> openEvents = dao.searchRange(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));
        for (CloseSessionEvent event : openEvents) {
            result.add(CafeSessionInfo.createFromEvent(event));
        }
        return result;
    }

    @Op
    @UsesDB
    public static List<CafeSessionInfo> getSessionsByOperDay(@Arg("dateFrom") LocalDate dateFrom,
                                                             @Arg("dateTo") LocalDate dateTo) {
        // Adding one day to dateTo and excluding the upper bound covers all of the last day. For
        // example, dateFrom D and dateTo D+1 give the half-open range from D at midnight to D+2 at
        // midnight.
        Criterion crit = CloseSessionEvent.DATE.betweenIncludingLower(DateUtils.toDate(dateFrom),
                DateUtils.toDate(dateTo.plusDays(1L)));
        List<CafeSessionInfo> result = new ArrayList<>();
        List<CloseSessionEvent> openEvents = TypedCriteria.forClass(CloseSessionEvent.class).add(crit).list();
        for (CloseSessionEvent event : openEvents) {
            result.add(CafeSessionInfo.createFromEvent(event));
        }
        return result;
    }
}
