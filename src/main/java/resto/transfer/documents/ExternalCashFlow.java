/*
 * Builds export documents for money movements from accounting transactions that touch a cash-type
 * account, within the filter's date range and departments. getByFilter first collects the cash
 * accounts, then queries the transactions in department batches. It turns each row with a non-zero
 * sum into one document, orienting debit and credit by the sum's sign and attaching the department
 * and legal entity. Rows that carry no conception are grouped by session id, and a second query
 * over CloseSessionEvent fills in the conception of that session's close event. That second pass
 * changes documents already placed in the result list, so the list must be complete before it
 * runs.
 */
package resto.transfer.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.AccountingTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.front.User;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@DataClass
public class ExternalCashFlow extends ExternalDocument {
    private ExternalCounteragent counteragentFrom;
    private ExternalCounteragent counteragentTo;
    /**
     * When filled by getByFilter this is always positive, because a negative transaction amount is
     * stored as its absolute value with the sides swapped.
     */
    private BigDecimal sum;
    private ExternalAccount debit;
    private ExternalAccount credit;

    /**
     * These four are copied from the row's department and its legal entity, or from the RMS
     * hierarchy. They stay null when neither source gives a value.
     */
    private String departmentId;
    private String departmentName;
    private String jurPersonINN;
    private String jurPersonName;

    protected ExternalCashFlow() {
    }

    /**
     * Every instance gets type CASH_FLOW. The conception may be null here and then be set later by
     * getByFilter from the session's close event.
     */
    public ExternalCashFlow(Date date, String number, Conception conception) {
        super(ExternalDocumentType.CASH_FLOW,
                new ExternalDocument.Header(date, number, false, true, null, conception));
    }

    @NotNull
    public static List<ExternalCashFlow> getByFilter(@NotNull DocumentExportFilter filter) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = dao.getServerInstance();

        final List<ExternalCashFlow> res = Lists.newArrayList();

        // Cash accounts are picked in memory from all non-deleted accounts, and the list is reused
        // as the IN list of every batch query below.
        final List<Account> cashAccount = Lists.newArrayList();
        List<Account> accounts = em.getAllNotDeletedCopy(Account.class);
        for (Account account : accounts) {
            if(AccountType.CASH == account.getType())
                cashAccount.add(account);
        }

        Set<DepartmentEntity> filterDepartments = filter.getDepartmentsFilterIncludingStores();
        // The closure is run for parts of the department set and its row lists are combined. A
        // part may arrive as null, and then no department restriction is added.
        List<CriteriaResult> resultList = PropertyUtil.split1(filterDepartments, new PropertyUtil.Closure1<CriteriaResult>() {
            @Override
            public List<CriteriaResult> invoke(PropertyValues departmentsPart) {
                Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class);
                criteria.add(filter.getDateCriterion(AccountingTransaction.DATE));
                // A transaction qualifies when either its source or its target account is a cash
                // account, so movements in both directions are exported.
                criteria.add(HibernateUtil.or(AccountingTransaction.FROM.getAccount().isIn(cashAccount),
                        AccountingTransaction.TO.getAccount().isIn(cashAccount))
                );

                // Departments are only filtered in chain editions; otherwise every department's
                // transactions in the date range are returned.
                if(EditionManager.INSTANCE.current().isChain()) {
                    if (departmentsPart != null) {
                        criteria.add(AccountingTransaction.DEPARTMENT.isIn(departmentsPart));
                    }
                }

                // Only the columns read back below are projected. Each one is read by the same
                // typedValue key, so any new field read from criteriaResult must also be appended
                // here.
                ProjectionBuilder builder = new ProjectionBuilder();
                builder.append(AccountingTransaction.DATE.typedValue());
                builder.append(AccountingTransaction.NUM.typedValue());
                builder.append(AccountingTransaction.SUM.typedValue());
                builder.append(AccountingTransaction.FROM.getAccount().typedValue());
                builder.append(AccountingTransaction.TO.getAccount().typedValue());
                builder.append(AccountingTransaction.FROM.getCounteragent().typedValue());
                builder.append(AccountingTransaction.TO.getCounteragent().typedValue());
                builder.append(AccountingTransaction.DEPARTMENT.typedValue());
                builder.append(AccountingTransaction.CONCEPTION.typedValue());
                builder.append(AccountingTransaction.COMMENT.typedValue());
                builder.append(AccountingTransaction.SESSION_ID.typedValue());

                return builder.buildAndList(criteria);
            }
        });
        // Maps a session id to the documents created without a conception, so the second pass can
        // fill them from that session's close event.
        Map<Guid, List<ExternalCashFlow>> sessions = Maps.newHashMap();
        for (CriteriaResult criteriaResult : resultList) {
            BigDecimal sum = DecimalUtils.toBigDecimal(criteriaResult.get(AccountingTransaction.SUM.typedValue()));
            // Null or zero sums produce no document at all, so the branches below only ever see
            // positive or negative values.
            if (DecimalUtils.isNullOrZero(sum))
                continue;

            // The legal entity comes from the department's hierarchy. With no department on a
            // non-chain node, the RMS hierarchy supplies both the department and the legal entity.
            // On a chain node without a department, both stay null.
            JurPerson jurPerson = null;
            DepartmentEntity department = criteriaResult.get(AccountingTransaction.DEPARTMENT.typedValue());
            if (department != null) {
                jurPerson = CorporatedHierarchy.newInstanceFor(department).getJurPerson();
            } else if (!serverInstance.getCurrentNode().isChainNode()){
                final CorporatedHierarchy corporatedHierarchy = CorporationService.getRMSCorporatedHierarchy();
                if (corporatedHierarchy.getDepartment() != null) {
                    department = corporatedHierarchy.getDepartment();
                }
                jurPerson = corporatedHierarchy.getJurPerson();
            }

            Date date = criteriaResult.get(AccountingTransaction.DATE.typedValue());
            String num = criteriaResult.get(AccountingTransaction.NUM.typedValue());
            Conception conception = criteriaResult.get(AccountingTransaction.CONCEPTION.typedValue());
            final ExternalCashFlow externalCashFlow = new ExternalCashFlow(date, num, conception);
            // A document with a null conception is registered under its session. It is still
            // finished below and added to res, and only its conception is patched later.
            if (conception == null) {
                Guid sessionId = criteriaResult.get(AccountingTransaction.SESSION_ID.typedValue());
                List<ExternalCashFlow> docs = sessions.get(sessionId);
                if (docs == null) {
                    docs = Lists.newArrayList();
                    sessions.put(sessionId, docs);
                }
                docs.add(externalCashFlow);
            }

            Account accountFrom = criteriaResult.get(AccountingTransaction.FROM.getAccount().typedValue());
            Account accountTo = criteriaResult.get(AccountingTransaction.TO.getAccount().typedValue());
            User counteragentFrom = criteriaResult.get(AccountingTransaction.FROM.getCounteragent().typedValue());
            User counteragentTo = criteriaResult.get(AccountingTransaction.TO.getCounteragent().typedValue());

            externalCashFlow.comment = criteriaResult.get(AccountingTransaction.COMMENT.typedValue());

            // A positive sum keeps the transaction's direction: the source account is credit and
            // the target is debit. For example, -50 moved from account A to account B becomes sum
            // 50, with credit B, debit A, counteragentFrom taken from B's side and counteragentTo
            // from A's side.
            if (DecimalUtils.isNotNullAndPositive(sum)) {
                externalCashFlow.sum = sum;
                externalCashFlow.credit = ExternalAccount.toExternal(accountFrom);
                externalCashFlow.debit = ExternalAccount.toExternal(accountTo);
                externalCashFlow.counteragentFrom = ExternalCounteragent.toExternal(counteragentFrom);
                externalCashFlow.counteragentTo = ExternalCounteragent.toExternal(counteragentTo);
            } else {
                externalCashFlow.sum = DecimalUtils.guardNulls(sum).abs();
                externalCashFlow.credit = ExternalAccount.toExternal(accountTo);
                externalCashFlow.debit = ExternalAccount.toExternal(accountFrom);
                externalCashFlow.counteragentFrom = ExternalCounteragent.toExternal(counteragentTo);
                externalCashFlow.counteragentTo = ExternalCounteragent.toExternal(counteragentFrom);
            }

            // Department fields are filled only when a department was found, either on the row or
            // through the RMS hierarchy fallback.
            if (department != null) {
                externalCashFlow.departmentName = department.getName();
                externalCashFlow.departmentId = department.getDepartmentId();
            }
            if (jurPerson != null) {
                externalCashFlow.jurPersonName = jurPerson.getName();
                externalCashFlow.jurPersonINN = jurPerson.getInn();
            }
            res.add(externalCashFlow);
        }

        // The extra query runs only when at least one document lacks a conception.
        if (!sessions.isEmpty()) {
            List<CriteriaResult> sessionResultList = PropertyUtil.split1(sessions.keySet(), new PropertyUtil.Closure1<CriteriaResult>() {
                @Override
                public List<CriteriaResult> invoke(PropertyValues sessionsPart) {
                    Criteria criteria = HibernateSession.get().createCriteria(CloseSessionEvent.class);
                    criteria.add(CloseSessionEvent.SESSION_ID.isIn(sessionsPart));
                    ProjectionBuilder builder = new ProjectionBuilder();
                    builder.append(CloseSessionEvent.CONCEPTION.typedValue());
                    builder.append(CloseSessionEvent.SESSION_ID.typedValue());
                    return builder.buildAndList(criteria);
                }
            });

            // Each close event sets the conception on every document of its session. If a session
            // has several events, the last row processed wins, and sessions without any event keep
            // a null conception.
            for (CriteriaResult criteriaResult : sessionResultList) {
                Guid sessionId = criteriaResult.get(CloseSessionEvent.SESSION_ID.typedValue());
                List<ExternalCashFlow> docs = sessions.get(sessionId);
                if (docs != null) {
                    for (ExternalCashFlow doc : docs) {
                        doc.setConception(criteriaResult.get(CloseSessionEvent.CONCEPTION.typedValue()));
                    }
                }
            }
        }

        return res;
    }
}
