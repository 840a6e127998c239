/*
 * Exposes the "accounts" service operations for the chart of accounts, the register (ledger) of
 * accounting transactions, account balances, and the pay-in/out, removal, payment and order types.
 * Account operations validate the account, check permission and save it. They can also create,
 * update or delete the account's opening-balance transaction. Register reads select transactions
 * through TransactionsDao and pass an iterator to buildAccountRecordList, which filters them,
 * merges non-editable rows, attaches session-event data and adds running balances starting from
 * the balance at the period start. Register edits check permissions, store accounts and
 * departments, then save transactions through AccountingHelper or AccountRegisterRecord. Most
 * mutating operations fire a BackEvents notification after the change. All members are static and
 * keep no state between calls; services are looked up through RestoServiceLocator on every call.
 */
package resto.back.accounting;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.accounting.dao.TransactionsDao.SortOrder;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.stub.StubDocument;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.PayrollService;
import resto.back.sales.OrderType;
import resto.back.store.Store;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.PaymentTypeDiscountConstraint;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.devices.Terminal;
import resto.event.BackEvents;
import resto.event.UserActionEvent;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;
import resto.front.CafeState;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.order.RemovalType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.IncomingReturnedInvoiceProcessor;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

@RemoteService(name = "accounts")
public class AccountingService {

    /**
     * Validation runs in a fixed order: system account, system account type, a parent of a
     * different type, and then permission. Any failure throws before the account is saved. After
     * the save, the account is marked deleted if requested. The opening-balance transaction is
     * built from the saved account's own start-balance date and sum. openingBalance only decides
     * whether that transaction is created at all.
     */
    @SuppressWarnings("ConstantConditions")
    @Op
    public static Account createAccount(
        @Arg("account") ByValue<Account> account,
        @Arg("deleted") boolean deleted,
        @Arg("openingDate") Date openingDate,
        @Arg("openingBalance") BigDecimal openingBalance) {
        if (account.value().isSystemAccount()) {
            throw RestoException.format("Cannot create system account:%s", account.value().getName());
        }

        if (account.value().getType().isSystemType()) {
            throw RestoException.format("Cannot create account of type %s (type is system)", account.value().getType());
        }

        // A child account must have exactly the same type as its parent. An account with no parent
        // skips this check.
        if (account.value().getParent() != null && account.value().getType() != account.value().getParent().getType()) {
            throw RestoException.format("Account type does not match parent type:%s", account.value().getName());
        }

        // The permission check comes after the data checks, so a user without the right still gets
        // the validation error first when the data is bad.
        checkAccountModificationPermission();

        // saveEntity returns the persisted instance. The deleted mark and the opening-transaction
        // id are set on that instance, not on the incoming value.
        Account createdAccount = EntityUtil.saveEntity(account);
        if (deleted) {
            createdAccount.markDeleted();
        }

        // Создаем транзакцию открытия (если надо)
        if (openingBalance != null && openingBalance.signum() != 0) {
            // A null or zero opening balance creates no transaction. The transaction is saved
            // before its id is read, and the id is stored on the account so that updateAccount can
            // find the transaction again.
            AccountingTransaction transaction = createOpeningBalanceTransaction(createdAccount);
            transaction.save();

            // Сохраняем Id транзакции в самом счете:
            createdAccount.setStartBalanceTransactionId(transaction.getId());
        }

        // Listeners receive the incoming value rather than the instance returned by saveEntity.
        BackEvents.fireAccountCreated(account.value());
        return createdAccount;
    }

    /**
     * Runs the same checks as createAccount, plus a parent-cycle check, before updating.
     * Start-balance fields and the opening transaction change only when startBalanceChanged is
     * true. Otherwise the stored balance fields and the transaction stay as they were, whatever
     * startBalanceSum and startBalanceDate hold.
     */
    @SuppressWarnings("ConstantConditions")
    @Op
    public static void updateAccount(
        @Arg("account") ByValue<Account> account,
        @Arg("startBalanceSum") BigDecimal startBalanceSum,
        @Arg("startBalanceDate") Date startBalanceDate,
        @Arg("startBalanceChanged") Boolean startBalanceChanged) {

        if (account.value().isSystemAccount()) {
            throw RestoException.format("Cannot update system account:%s", account.value().getName());
        }

        if (account.value().getParent() != null && account.value().getType() != account.value().getParent().getType()) {
            throw RestoException.format("Account type does not match parent type:%s", account.value().getName());
        }

        if (account.value().getType().isSystemType()) {
            throw RestoException.format("Cannot update account of type %s (type is system)", account.value().getType());
        }

        checkAccountModificationPermission();
        // The cycle is checked before updateEntity, so a parent chain that loops back is rejected
        // before the new parent is stored.
        checkCyclicReferences(account);

        Account updatedAccount = EntityUtil.updateEntity(account);

        // Обновлять остаток по счету можно только явно
        if (startBalanceChanged) {
            // Both start-balance fields are overwritten together. The opening transaction below is
            // then aligned with these new values.
            updatedAccount.setStartBalanceSum(startBalanceSum);
            updatedAccount.setStartBalanceDate(startBalanceDate);

            // Обновляем транзакцию открытия
            Guid startBalanceTransactionId = updatedAccount.getStartBalanceTransactionId();
            // A null stored id means the account has no opening transaction yet.
            AccountingTransaction transaction =
                (startBalanceTransactionId != null) ?
                    RestoServiceLocator.get(EntityManager.class).get(AccountingTransaction.class, startBalanceTransactionId) : null;

            // There are three outcomes. A sum of 500 with no stored transaction creates and saves
            // a transaction, links its id, and then sets its date and sum. A sum of 500 with an
            // existing transaction only updates its date and sum. A sum of zero or null deletes
            // any existing transaction and always clears the stored id.
            if (updatedAccount.getStartBalanceSum() != null && updatedAccount.getStartBalanceSum().signum() != 0) {
                if (transaction == null) {
                    transaction = createOpeningBalanceTransaction(updatedAccount);
                    transaction.save();
                    updatedAccount.setStartBalanceTransactionId(transaction.getId());
                }
                transaction.setDate(updatedAccount.getStartBalanceDate());
                transaction.setSum(updatedAccount.getStartBalanceSum());
            } else {
                if (transaction != null) {
                    transaction.delete();
                }
                updatedAccount.setStartBalanceTransactionId(null);
            }
        }
        BackEvents.fireAccountUpdated(account.value());
    }

    /**
     * Shared by createAccount, updateAccount and setAccountDeleted. All three raise the same
     * Account_cant_be_created error when CAN_EDIT_CHART_OF_ACCOUNTS is missing.
     */
    private static void checkAccountModificationPermission() {
        if (!TerminalSessionImpl.checkPermission(Permission.CAN_EDIT_CHART_OF_ACCOUNTS)) {
            throw DisplayableException.error(RestoServerErrors.Account_cant_be_created);
        }
    }

    /**
     * The set starts with the stored original account, or the incoming value if there is none. The
     * loop then walks getParent() upward from the incoming value. Suppose the new parent of A is
     * B, and B's parent is A. The set becomes {A, B}, adding A again fails, and the error shows
     * "A->B" through Account.FUNCTION_NAME. A chain that reaches the root adds null once and ends
     * the loop.
     */
    private static void checkCyclicReferences(ByValue<Account> account) {
        final LinkedHashSet<Account> parents = new LinkedHashSet<>();
        final Account originalEntity = EntityUtil.getOriginalEntity(account);
        parents.add(originalEntity != null ? originalEntity : account.value());

        Account parent = account.value();
        while (parent != null) {
            parent = parent.getParent();
            if (!parents.add(parent)) {
                throw RestoException.format("Cyclic reference: %s",
                        Joiner.on("->").join(Iterables.transform(parents, Account.FUNCTION_NAME)));
            }
        }
    }

    /**
     * Permission is checked before the system-account check. Deleting, and undoing a delete, both
     * cascade through the whole subtree. A call with both flags false clears the flag on this
     * account only and leaves its descendants untouched.
     */
    @Op
    public static void setAccountDeleted(
        @Arg("account") Account account, @Arg("deleted") boolean deleted, @Arg("undoDelete") boolean undoDelete) {
        checkAccountModificationPermission();
        if (account.isSystemAccount()) {
            throw RestoException.format(
                "cannot change Deleted in SystemAccount, Account:%s Id:%s", account.getName(), account.getId());
        }
        // при откатке удаления счета или удалении счета обрабатываются и дочерние счета
        if (deleted || undoDelete) {
            // Every account is loaded once into a set. The recursive walk scans this set at each
            // level to find children, instead of querying the database per account.
            final HashSet<Account> accountSet = new HashSet<>(RestoServiceLocator.get(EntityManager.class).getAll(Account.class));
            deleteAccount(account, accountSet, deleted);
        } else {
            account.setDeleted(false);
            BackEvents.fireAccountDeleted(account, false);
        }
    }

    // идем вниз по дереву удаляя счета
    private static void deleteAccount(Account account, Set<Account> accounts, boolean delete) {
        // Sets the flag and fires the event for the account, then recurses into every account in
        // the set whose parent equals it. Children are therefore always processed after their
        // parent. A parent cycle would recurse without end; updateAccount rejects such cycles.
        account.setDeleted(delete);
        BackEvents.fireAccountDeleted(account, delete);
        for (Account acc : accounts) {
            if (acc.getParent() != null && acc.getParent().equals(account)) {
                deleteAccount(acc, accounts, delete);
            }
        }
    }

    /**
     * Получить дату последней проводки по счёту или контрагенту данного счёта
     */
    @Op
    @UsesDB
    public static Date getLastAccountUpdate(@Arg("account") final Account account, @Arg("counteragent") final User counteragent) {
        // Searches the current period first, newest transaction first, optionally limited to a
        // counteragent. It runs through RestoExecutor.execNow and returns the date of the first
        // hit, or null.
        Date lastDate =
                RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
                    TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

                    IntervalCriteria<Date> currentPeriod = RestoServiceLocator.get(EntityManager.class)
                        .getCurrentPeriod(true);

                    Iterator<? extends TransactionWrapper> tr;
                    if (counteragent == null) {
                        tr = transactionsDao.selectRange(currentPeriod, account, SortOrder.DESCENDING);
                    } else {
                        tr = transactionsDao.selectRange(currentPeriod, account, counteragent, SortOrder.DESCENDING);
                    }

                    // The order is descending, so the first element is the latest transaction in
                    // the period.
                    if (tr.hasNext()) {
                        return tr.next().getDate();
                    }
                    return null;
                });
        if (lastDate == null) {
            // When the current period has nothing, this fallback takes the maximum date over every
            // transaction that has the account on either side. It applies no period and no
            // counteragent filter.
            Criteria criteria = HibernateSession.get().createCriteria(
                AccountingTransaction.class)
                .add(HibernateUtil.or(
                    AccountingTransaction.FROM.getAccount().isEqualTo(account),
                    AccountingTransaction.TO.getAccount().isEqualTo(account)))
                .setProjection(AccountingTransaction.DATE.max());
            lastDate = (Date) criteria.uniqueResult();
        }
        return lastDate;
    }

    @SuppressWarnings("UnusedParameters")
    @Op
    @UsesDB
    public static AccountRecordList getRegisterRecordsByDepartments(
        @Arg("account") @NotNull final Account account,
        @Arg("dateFrom") @NotNull final Date dateFrom,
        @Arg("dateTo") @NotNull final Date dateTo,
        @Arg("counteragent") final User counteragent,
        @Arg("departments") @Nullable final Set<DepartmentEntity> departments) {
        // Both finance permissions are checked for the given departments and this single account
        // before any data is read.
        PermissionHelper.checkResponsibilityAndPermissions(
            ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
            departments, Collections.singleton(account));

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // The same interval selects the transactions, and its lower bound later sets the starting
        // balance in buildAccountRecordList.
        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        Iterator<? extends TransactionWrapper> transactions;

        // With a counteragent, both the listed rows and the starting balance are limited to that
        // counteragent.
        if (counteragent == null) {
            transactions = transactionsDao.selectRange(intervalCriteria, account, SortOrder.ASCENDING);
        } else {
            transactions = transactionsDao.selectRange(intervalCriteria, account, counteragent, SortOrder.ASCENDING);
        }

        // Passing false for calcStartBalanceForAllDepts means the starting balance uses the same
        // department filter as the rows. A null departments set filters neither.
        return buildAccountRecordList(account, counteragent, departments, null, transactions, intervalCriteria, false);
    }

    /**
     * Builds one record list per account in the set's iteration order. The conception filter
     * applies only to the listed rows. The starting balance comes from getTotalSum, which gets no
     * conceptions, so it covers all conceptions.
     */
    @SuppressWarnings("UnusedParameters")
    @Op
    @UsesDB
    public static List<AccountRecordList> getRegisterRecordLists(
        @Arg("accounts") @NotNull final Set<Account> accounts,
        @Arg("dateFrom") @NotNull final Date dateFrom,
        @Arg("dateTo") @NotNull final Date dateTo,
        @Arg("departments") @Nullable final Set<DepartmentEntity> departments,
        @Arg("conceptions") @Nullable final Set<Conception> conceptions) {
        // The permission check covers the whole account set before any account is queried.
        PermissionHelper.checkResponsibilityAndPermissions(
            ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
            departments, accounts);

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        List<AccountRecordList> recordLists = new ArrayList<>(accounts.size());
        for (Account account : accounts) {
            // This issues one DAO range query per account, in ascending order, which the running
            // balance needs.
            Iterator<? extends TransactionWrapper> transactions =
                transactionsDao.selectRange(intervalCriteria, account, SortOrder.ASCENDING);

            // When departments is null, calcStartBalanceForAllDepts becomes true. That is the same
            // as the department filter for rows, which is then null as well.
            AccountRecordList recordList = buildAccountRecordList(
                account, null, departments, conceptions, transactions, intervalCriteria,
                departments == null
            );
            recordLists.add(recordList);
        }
        return recordLists;
    }

    /**
     * Merges register rows for several departments into one list. The departments' accounts are
     * loaded with one grouped query, and the records are then split department by department.
     */
    @SuppressWarnings("UnusedParameters")
    @Op
    @UsesDB
    public static AccountRecordList getVerificationActRecordList(
            @Arg("dateFrom") @NotNull final Date dateFrom,
            @Arg("dateTo") @NotNull final Date dateTo,
            @Arg("counteragent") @Nullable final User counteragent,
            @Arg("departments") @NotNull final Set<DepartmentEntity> departments) {
        final Set<Account> allAccounts;
        // If a single department uses all liability accounts, the whole liability group is loaded
        // for every department, not just for that one.
        if (departments.stream().anyMatch(dep -> dep.getVerificationActAccountsFilter().isUseAllLiabilitiesAccounts())) {
            allAccounts = AccountingHelper.getAccountsByGroups(ImmutableSet.of(AccountTypeGroup.LIABILITIES));
        } else {
            // In the union branch, deleted accounts are left out of the query. A department list
            // that still names a deleted account then gets no rows for it, only its starting
            // balance.
            allAccounts = departments.stream()
                    .map(AccountingService::getVerificationActAccountsOrDefault)
                    .flatMap(Collection::stream)
                    .filter(account -> !account.isDeleted())
                    .collect(Collectors.toSet());
        }

        // Permissions are checked against the union of accounts that will actually be queried.
        PermissionHelper.checkResponsibilityAndPermissions(
                ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                departments, Sets.newHashSet(allAccounts));


        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        // This is a single query for all accounts. Each department then picks its own accounts out
        // of the grouped result.
        Map<Account, Collection<TransactionWrapper>> groupedTransactions = getGroupedTransactions(allAccounts, intervalCriteria, counteragent);

        // Records from every department and account go into this one collection. Each record still
        // carries the running balance of its own account list, not a balance across the whole
        // merged list.
        Collection<AccountRegisterRecord> accountRecordList = Lists.newArrayList();
        BigDecimal balance = BigDecimal.ZERO;
        // Each department gets a singleton filter, so its rows and its starting balances only
        // count transactions booked to that department.
        for (DepartmentEntity department : departments) {
            Collection<Account> departmentAccounts = getVerificationActAccountsOrDefault(department);
            balance = balance.add(buildAccountRecordsByGroupedTransactionsAccounts(
                    departmentAccounts, counteragent, groupedTransactions,
                    Collections.singleton(department), intervalCriteria, accountRecordList
            ));
        }
        // The returned list has no account. Its balance is the sum of the starting balances over
        // all departments and accounts. For example, 100 and -40 give 60.
        return new AccountRecordList(null, accountRecordList, balance);
    }

    /**
     * A Java-only entry point that combines several accounts into one list. The caller decides
     * whether the permission check runs. Passing false skips the check entirely.
     */
    public static AccountRecordList getRegisterRecordsByAccountsAndDepartments(
            @NotNull final Collection<Account> accounts,
            @NotNull final Date dateFrom,
            @NotNull final Date dateTo,
            final User counteragent,
            final Set<DepartmentEntity> departments,
            final boolean checkResponsibilityAndPermissions
    ) {
        if (checkResponsibilityAndPermissions) {
            PermissionHelper.checkResponsibilityAndPermissions(
                    ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                    departments, Sets.newHashSet(accounts));
        }

        // One interval serves the grouped query and the per-account starting balances.
        final IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        Map<Account, Collection<TransactionWrapper>> groupedTransactions = getGroupedTransactions(accounts, intervalCriteria, counteragent);

        Collection<AccountRegisterRecord> accountRecordList = Lists.newArrayList();
        // buildAccountRecordsByGroupedTransactionsAccounts fills accountRecordList and returns
        // only the summed starting balance.
        final BigDecimal balance = buildAccountRecordsByGroupedTransactionsAccounts(
                accounts, counteragent, groupedTransactions,
                departments, intervalCriteria, accountRecordList
        );
        return new AccountRecordList(null, accountRecordList, balance);
    }

    /**
     * Appends each account's rows to the caller's collection, which is modified in place. Returns
     * the sum of the accounts' starting balances. Department and counteragent filters apply to the
     * rows and to each starting balance. An account with no grouped transactions still adds its
     * starting balance.
     */
    private static BigDecimal buildAccountRecordsByGroupedTransactionsAccounts(
            @NotNull Collection<Account> accounts,
            @Nullable User counteragent,
            @NotNull Map<Account, Collection<TransactionWrapper>> groupedTransactions,
            @Nullable Set<DepartmentEntity> departments,
            @NotNull IntervalCriteria<Date> intervalCriteria,
            @NotNull Collection<AccountRegisterRecord> accountRecordList
    ) {
        BigDecimal balance = BigDecimal.ZERO;
        for (Account account : accounts) {
            // Accounts missing from the grouped map get an empty iterator, so their record list is
            // empty apart from the starting balance.
            AccountRecordList recordList = buildAccountRecordList(account, counteragent, departments,
                    null, groupedTransactions.containsKey(account) ? groupedTransactions.get(account).iterator() : Collections.emptyIterator(),
                    intervalCriteria, false
            );

            accountRecordList.addAll(recordList.getRecords());
            balance = balance.add(recordList.getStartBalance());
        }
        return balance;
    }

    /**
     * Loads the transactions of all accounts in ascending order and groups them by account. In
     * each group the order is the same as in the query result. Accounts without transactions do
     * not appear in the map at all.
     */
    private static Map<Account, Collection<TransactionWrapper>> getGroupedTransactions(
            @NotNull Collection<Account> accounts,
            @NotNull IntervalCriteria<Date> intervalCriteria,
            @Nullable User counteragent
    ) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        Iterator<TransactionWrapper> filteredTransactions;
        if (counteragent != null) {
            Iterator<TransactionWrapper> transactions;
            transactions = transactionsDao.selectRangeByAccountsAndCounteragent(intervalCriteria, accounts, counteragent, SortOrder.ASCENDING);
            // The counteragent query result is narrowed in memory. Only transactions whose main or
            // secondary user equals the counteragent are kept.
            filteredTransactions = Iterators.filter(transactions, Predicates.or(
                    Predicates.compose(Predicates.equalTo(counteragent), TransactionWrapper.FUNCTION_USER),
                    Predicates.compose(Predicates.equalTo(counteragent), TransactionWrapper.FUNCTION_SECONDARY_USER)
            ));
        } else {
            filteredTransactions = transactionsDao.selectRange(intervalCriteria, accounts, SortOrder.ASCENDING);
        }
        // Multimaps.index builds an immutable multimap. asMap gives a read-only view keyed by
        // TransactionWrapper.FUNCTION_ACCOUNT.
        return Multimaps.index(filteredTransactions, TransactionWrapper.FUNCTION_ACCOUNT).asMap();
    }

    @NotNull
    private static Collection<Account> getVerificationActAccountsOrDefault(@NotNull DepartmentEntity department) {
        // Picks a department's account list in this order: all liability accounts if the filter
        // says so, then the filter's own list, then six accounts from the cafe's chart of
        // accounts. The result is always a non-null collection. It may contain deleted accounts,
        // because nothing here removes them.
        final var verificationActAccountsFilter = department.getVerificationActAccountsFilter();
        final Collection<Account> result;
        if (verificationActAccountsFilter.isUseAllLiabilitiesAccounts()) {
            result = AccountingHelper.getAccountsByGroups(ImmutableSet.of(AccountTypeGroup.LIABILITIES));
        } else if (verificationActAccountsFilter.getAccountList() != null) {
            // The filter's list is copied, so callers cannot change the filter through the result.
            result = Lists.newArrayList(verificationActAccountsFilter.getAccountList());
        } else {
            final ChartOfAccounts chart = CafeSetup.getCafe().getChartOfAccounts();
            result = Lists.newArrayList(chart.getClientDeposits(), chart.getSuppliersAdvancePaymentAccount(),
                    chart.getSuppliersAccount(), chart.getInternalSuppliersAccount(),
                    chart.getEmployeeCurrentLiabilities(), chart.getEmployeeDeposits()
            );
        }
        return result;
    }

    /**
     * Возвращает транзакции, соответствующие переданным идентификаторам
     *
     * @param transactionIds список идентификаторов транзакций
     * @return список транзакций
     */
    @UsesDB(requiresSync = false)
    @Op
    @NotNull
    public static Collection<AccountingTransaction> getTransactionsById(@NotNull @Arg("transactionIds") final List<Guid> transactionIds) {
        // The id list goes to PropertyUtil.split1, and the IN query runs for each portion it
        // passes in (transactionIdsPart). Ids that match no transaction simply produce no row, and
        // no error is raised.
        return PropertyUtil.split1(transactionIds,
                transactionIdsPart -> TypedCriteria.forClass(AccountingTransaction.class)
                        .add(Entity.ID.isIn(transactionIdsPart))
                        .list());
    }

    /**
     * Возвращает транзакции, соответствующие документу с переданным идентификатором
     *
     * @param documentId идентификатор документа
     * @return список транзакций
     */
    @UsesDB
    @Op
    @NotNull
    public static Collection<AccountingTransaction> getTransactionsByDocumentId(@NotNull @Arg("documentId") final Guid documentId) {
        // No permission check is done here. The DAO lookup by document id is returned as is.
        return RestoServiceLocator.get(TransactionsDao.class).getByDocumentId(documentId);
    }

    /**
     * Builds the register for one account from an iterator that must be in ascending date order.
     * It skips rows that do not match the filters and turns the rest into records. Identical
     * non-editable rows are merged, and auth, terminal and session data are filled in from their
     * events with a batched query. Finally it adds running balances from the balance at the
     * interval's lower bound. For example, a start balance of 100 with rows +50 and -30 gives
     * balances of 150 and 120. The returned list keeps 100 as its start balance.
     */
    private static AccountRecordList buildAccountRecordList(
        Account account,
        @Nullable User counteragent,
        @Nullable Set<DepartmentEntity> departments,
        @Nullable Set<Conception> conceptions,
        Iterator<? extends TransactionWrapper> transactions,
        IntervalCriteria<Date> intervalCriteria,
        boolean calcStartBalanceForAllDepts) {
        List<AccountRegisterRecord> records = Lists.newArrayList();
        // The key is a normalised copy of a non-editable record. The value is the first such
        // record that was kept in the output list.
        Map<AccountRegisterRecord, AccountRegisterRecord> groupedRecords = new HashMap<>();
        // Several records can share one cause event, so a multimap keeps all of them for the
        // single batched lookup.
        Multimap<Guid, AccountRegisterRecord> eventIdToRecord = HashMultimap.create();
        // The no-conception marker in the filter lets transactions without a conception through.
        boolean includeNoConception = (conceptions != null) && Iterables.any(conceptions, Conception.PREDICATE_IS_NO_CONCEPTION);

        // собираем все транзакции для счета
        Guid emptyId = Guid.EMPTY;
        while (transactions.hasNext()) {
            TransactionWrapper wrapper = transactions.next();
            AccountingTransaction tr = wrapper.get();
            DepartmentEntity txDepartment = tr.getDepartment();
            Conception txConception = tr.getConception();

            // Записи с нулевой суммой, а также не подходящие по отделениям и концепциям не надо показывать
            if ((wrapper.getSum() == null && DecimalUtils.isNullOrZero(wrapper.getAmount())) ||
                (departments != null && (txDepartment == null || !departments.contains(txDepartment))) ||
                (conceptions != null && ((!includeNoConception || txConception != null) && !conceptions.contains(txConception)))) {
                // A row is skipped in any of these cases: its sum is null and its amount is null
                // or zero; a department filter is set and the transaction has no department or a
                // different one; or a conception filter rejects it. Take a filter of {X}: a null
                // conception is skipped, and so is Y. Now take {no-conception, X}: a null
                // conception passes, and Y is still skipped.
                continue;
            }

            TransactionType type = tr.getType();
            // Incoming cash-order types give true and outgoing ones give false. Every other type
            // keeps null, meaning the row is not a cash order.
            Boolean cashOrderDirection = null;
            if (IncomingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(type)) {
                cashOrderDirection = true;
            } else if (OutgoingCashOrder.NUMBERS_LOADER.isCorrespondingTransactionType(type)) {
                cashOrderDirection = false;
            }

            // The secondary part of the wrapper provides the correspondent account and the second
            // counteragent. Editability depends on both accounts and the transaction, see
            // isAccountRecordEditable.
            AccountRegisterRecord record = new AccountRegisterRecord(tr.getId(), tr.getDate(), tr.getNum(), type,
                (tr instanceof PenaltyOrBonusTransaction) ? ((PenaltyOrBonusTransaction) tr).getPenaltyOrBonusType() : null,
                wrapper.getSecondaryPart().getAccount(), wrapper.getCounteragent(),
                wrapper.getSecondaryPart().getCounteragent(), wrapper.getSum(), tr.getComment(), txDepartment, tr.getCashFlowCategory(),
                tr.getCashOrderNumber(), cashOrderDirection, isAccountRecordEditable(account,  wrapper.getSecondaryPart().getAccount(), tr),
                    wrapper.isToFlag()
            );
            record.setDateSecondary(tr.getDateSecondary());
            // A transaction without creation info leaves the created date null. The modified date
            // and user are set only when modification info exists.
            OperationInfo createdInfo = tr.getCreatedInfo();
            record.setDateCreated((createdInfo != null) ? createdInfo.getDate() : null);
            record.setConception(tr.getConception());
            record.setDocumentId(tr.getDocumentId());
            OperationInfo modifiedInfo = tr.getModifiedInfo();
            if (modifiedInfo != null) {
                record.setDateModified(modifiedInfo.getDate());
                record.setUserModified(modifiedInfo.getUser());
            }

            // Only session transactions that have an event id are queued for the auth, terminal
            // and session lookup below.
            if (tr instanceof CafeSessionTransaction) {
                Guid eventId = ((CafeSessionTransaction) tr).getEventId();
                if (eventId != null) {
                    record.setCauseEventId(eventId);
                    eventIdToRecord.put(eventId, record);
                }
            }
            // Fully editable records need no field list. Records that are not fully editable get
            // the type's editable fields, which decide whether they count as partially editable.
            if (!record.isEditable()) {
                record.setEditableFields(type.getEditableFields());
            }

            // нередактируемые записи с одинаковыми реквизитами объединяются в одну с суммарной суммой
            if (!(record.isEditable() || record.isPartiallyEditable())) {
                // The grouping key is a deep copy with the sum zeroed, the id emptied and the
                // three dates cleared. Records that differ only in those fields therefore hash and
                // compare alike, according to AccountRegisterRecord's equals and hashCode. Rows
                // that are editable or partially editable are never merged.
                final AccountRegisterRecord copyRecord = XMLConverter.INSTANCE.deepClone(record, false);
                copyRecord.setSum(BigDecimal.ZERO);
                copyRecord.setId(emptyId);
                final Date dateModified = copyRecord.getDateModified();
                final Date dateSecondary = copyRecord.getDateSecondary();
                final Date dateCreated = copyRecord.getDateCreated();
                copyRecord.setDateModified(null);
                copyRecord.setDateSecondary(null);
                copyRecord.setDateCreated(null);
                final AccountRegisterRecord groupedRecord = groupedRecords.get(copyRecord);
                if (groupedRecord != null) {
                    // A later duplicate is folded into the first record and then dropped. For
                    // example, sums of 30 and 20 give one row of 50. Modified and secondary dates
                    // take the maximum and the created date takes the minimum. The running balance
                    // is computed later from the merged sum.
                    groupedRecord.setSum(groupedRecord.getSum().add(record.getSum()));
                    groupedRecord.setDateModifiedMax(dateModified);
                    groupedRecord.setDateSecondaryMax(dateSecondary);
                    groupedRecord.setDateCreatedMin(dateCreated);
                    continue;
                } else {
                    // The first record of each group stays in the output list. Later duplicates
                    // update it through this map entry.
                    groupedRecords.put(copyRecord, record);
                }
            }
            // Allowed departments are set only on records that stay in the list. Merged-away
            // duplicates skip this step.
            record.setAllowedDepartments(tr.getAllowedDepartments());
            records.add(record);
        }
        List<Guid> eventIds = Lists.newArrayList(eventIdToRecord.keySet());
        // Event rows are loaded in portions of the id list through PropertyUtil.split1. Only id,
        // auth, terminal and session are projected, rather than whole event entities.
        List<CriteriaResult> eventRows = PropertyUtil.split1(eventIds,
            eventIdsPart -> {
                Criteria criteria = HibernateSession.get().createCriteria(UserActionEvent.class)
                    .add(Entity.ID.isIn(eventIdsPart));
                return new ProjectionBuilder()
                    .append(Entity.ID.typedValue())
                    .append(UserActionEvent.AUTH.typedValue())
                    .append(UserActionEvent.TERMINAL.typedValue())
                    .append(UserActionEvent.SESSION.typedValue())
                    .buildAndList(criteria);
            });
        // Every record that points to a found event gets its auth, terminal and session. The auth
        // text is set only when auth is present. Records whose event row is not found keep these
        // fields empty.
        for (CriteriaResult eventRow : eventRows) {
            Guid eventId = eventRow.get(Entity.ID.typedValue());
            AuthData auth = eventRow.get(UserActionEvent.AUTH.typedValue());
            Terminal terminal = eventRow.get(UserActionEvent.TERMINAL.typedValue());
            CafeSessionProperties session = eventRow.get(UserActionEvent.SESSION.typedValue());
            for (AccountRegisterRecord record : eventIdToRecord.get(eventId)) {
                record.setAuth(auth);
                if (auth != null) {
                    record.setAuthStr(auth.getInfoText());
                }
                record.setTerminal(terminal);
                record.setSession(session);
            }
        }

        // получаем баланс на начало периода
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // With calcStartBalanceForAllDepts, the starting balance ignores departments even though
        // the listed rows are still filtered by them.
        Collection<DepartmentEntity> departmentsFilter = calcStartBalanceForAllDepts ? null : departments;
        final BigDecimal startingBalance;
        // The starting balance is the DAO total for the account at the interval's lower bound. It
        // is narrowed by the department filter above and, when given, by the counteragent.
        if (counteragent == null) {
            startingBalance = transactionsDao.getTotalSum(intervalCriteria.getFrom(), account, departmentsFilter);
        } else {
            startingBalance = transactionsDao.getTotalSum(intervalCriteria.getFrom(), account, departmentsFilter, counteragent);
        }
        BigDecimal balance = startingBalance;

        // расчитываем бегущий баланс
        for (AccountRegisterRecord record : records) {
            // Records are in ascending order, so each balance equals the starting balance plus
            // every sum up to and including that row.
            balance = balance.add(record.getSum());
            record.setBalance(balance);
        }
        // The list stores the starting balance, not the closing one. The closing balance is on the
        // last record.
        return new AccountRecordList(account, records, startingBalance);
    }

    /**
     * Определяет, можно ли вручную редактировать запись регистра по транзакции.
     * @param account - текущий счет
     * @param secondAccount - корреспондирующий счет
     * @param tr - транзакция проводимая через счет
     * @return - редактируемость транзакции
     */
    private static boolean isAccountRecordEditable(Account account, Account secondAccount, AccountingTransaction tr) {
        // Decides whether a row can be edited by hand. It starts from the account rules and the
        // transaction type, then applies two overrides driven by properties.
        TransactionType type = tr.getType();
        // Either account may be null, and a null account does not block editing. editable can only
        // be true when type is non-null, and the checks below rely on that before they call type
        // methods.
        boolean editable =
                (account == null ||
                    account.isCustomTransactionsAllowed())
                && (secondAccount == null || secondAccount.isCustomTransactionsAllowed()) &&
                type != null &&
                type.isEditableAdjusted();

        // Если внесение или изъятие связано с событием смены и редактирование не разрешено настройками - нельзя её редактировать
        if (editable && !type.isEditabilityPermittedInProperties()
            && (TransactionType.PAYIN == type || TransactionType.PAYOUT == type)
            && tr instanceof CafeSessionTransaction) {
            // A pay-in or payout whose type is not made editable through properties becomes
            // read-only once it is linked to a cash-session event. Without an event id it stays
            // editable.
            Guid eventId = ((CafeSessionTransaction) tr).getEventId();
            if (eventId != null) {
                editable = false;
            }
        }

        // ручное редактирование складских проводок запрещено, если не разрешено настройками
        if (editable && (
            (account != null && account.isStore()) || (secondAccount != null && secondAccount.isStore())
        ) && !RestoServiceLocator.get(RestoProperties.class).isAccountingTransactionAllowManualStoreCorrection()) {
            // A row where either account is a store is read-only unless the manual store
            // correction property is on.
            editable = false;
        }

        return editable;
    }

    /**
     * Builds the register of the employee current liabilities account for one saved payroll. Rows
     * can be limited to some employees. A missing payroll raises Document_is_not_saved instead of
     * returning an empty list.
     */
    @SuppressWarnings("UnusedParameters")
    @Op
    @UsesDB
    public static AccountRecordList getRegisterRecordsByPayroll(
        @Arg("payrollId") @NotNull Guid payrollId,
        @Arg("employees") @Nullable Collection<User> employees) {
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        final Payroll payroll = documentsDao.getDocument(Payroll.class, payrollId);
        if (payroll != null) {
            final Account account = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
            // The payroll's departments drive the permission check, the transaction selection, and
            // the row and starting-balance filters.
            Set<DepartmentEntity> departments = Sets.newHashSet(payroll.getDepartments());
            PermissionHelper.checkResponsibilityAndPermissions(
                ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_VIEW_CASH_BOOK),
                departments, Collections.singleton(account));
            // Payroll and period transactions are selected from the payroll's start up to the
            // start of the day after its end date, so the whole last day is included.
            Iterator<TransactionWrapper> transactions =
                Iterators.filter(
                    PayrollService.selectPayrollAndPeriodTransactions(
                        Collections.singleton(payrollId),
                        payroll.getDateFrom(),
                        DateUtils.toStartOfTheNextDay(payroll.getDateTo()),
                        departments,
                        true
                        ),
                    new Predicate<TransactionWrapper>() {

                        // The employee collection is prepared once per predicate for fast contains
                        // checks. A null list disables the filter, while an empty list filters out
                        // every row.
                        final Collection<User> employeesSet = employees == null ? null : CollectionsUtil.optimizeForContains(employees);

                        @Override
                        public boolean apply(TransactionWrapper tx) {
                            return employeesSet == null || employeesSet.contains(tx.getCounteragent());
                        }
                    });
            // The starting balance is per employee only when exactly one employee is given, for
            // example [e1] gives e1. With two employees or none, the starting balance covers all
            // counteragents.
            final User counteragent = (employees != null && employees.size() == 1) ? Iterables.getOnlyElement(employees) : null;
            // This interval only supplies the lower bound for the starting balance. The rows are
            // already selected by PayrollService.
            final IntervalCriteria<Date> intervalCriteria = IntervalCriteria.betweenIncludingLower(payroll.getDateFrom(), payroll.getDateTo());
            return buildAccountRecordList(account, counteragent, departments, null, transactions, intervalCriteria, false);
        } else {
            throw DisplayableException.error(RestoServerErrors.Document_is_not_saved);
        }
    }

    /**
     * Permissions are checked once for the whole batch: the departments of every statement, and
     * both main and correspondent accounts. The statements are then saved and announced one by one
     * in list order.
     */
    @Op
    public static void importBankStatements(
            @Arg("bankStatementTransaction") @NotNull final List<BankStatementTransaction> bankStatementTransactionList
    ) {
        PermissionHelper.checkResponsibilityAndPermissions(
                ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_IMPORT_BANK_TRANSACTIONS),
                Sets.newHashSet(Iterables.transform(bankStatementTransactionList, BankStatementTransaction.FUNCTION_DEPARTMENT)),
                Sets.newHashSet(
                        Iterables.concat(
                                Iterables.transform(bankStatementTransactionList, BankStatementTransaction.FUNCTION_ACCOUNT),
                                Iterables.transform(bankStatementTransactionList, BankStatementTransaction.FUNCTION_CORR_ACCOUNT)
                        )
                )
        );
        for (BankStatementTransaction bankStatementTransaction : bankStatementTransactionList) {
            AccountRegisterRecord record = bankStatementTransaction.getRecord();
            Account account = bankStatementTransaction.getAccount();

            // A statement without a number draws the next custom transaction number from
            // CafeState. Each empty one consumes a new number.
            if (StringUtils.isEmpty(record.getNumber())) {
                int number = CafeState.getInstance().getNextCustomTransactionNumber();
                record.setNumber(String.valueOf(number));
            }

            AccountingTransaction transaction = createImportBankStatementTransaction(record, account);
            transaction.save();
            BackEvents.fireAccountingTransactionAdded(transaction, record.isToFlag());
        }
    }

    private static AccountingTransaction createImportBankStatementTransaction(AccountRegisterRecord record, Account account) {
        // toFlag says which way the money moves. When it is true, the record's account is the
        // source and the given account is the destination, and the counteragents swap with them.
        // When it is false, both pairs are reversed.
        final Account accountTo = record.isToFlag() ? account : record.getAccount();
        final Account accountFrom = record.isToFlag() ? record.getAccount() : account;
        final User userTo = record.isToFlag() ? record.getCounterAgent() : record.getSecondCounterAgent();
        final User userFrom = record.isToFlag() ? record.getSecondCounterAgent() : record.getCounterAgent();

        // Every import is created with the IMPORTED_BANK_STATEMENT type. The record's sum is used
        // as given, without any sign change.
        final AccountingTransaction transaction = new AccountingTransaction(new TransactionSettings(
                record.getDate(),
                TransactionType.IMPORTED_BANK_STATEMENT,
                new AccountingTransactionPart(accountFrom, userFrom),
                new AccountingTransactionPart(accountTo, userTo),
                record.getSum()
        ));

        // дополнительные поля
        transaction.setNum(record.getNumber());
        transaction.setComment(record.getComment());
        transaction.setDepartment(record.getDepartment());
        transaction.setDocumentId(record.getDocumentId());
        transaction.setConception(record.getConception());
        transaction.setCashFlowCategory(record.getCashFlowCategory());
        return transaction;
    }

    /**
     * Applies edits first and additions second. Permissions cover the given account plus every
     * department and account in both lists before anything is written. An exception part-way
     * leaves earlier records in the loop already processed.
     */
    @SuppressWarnings("UnusedParameters")
    @Op
    public static void updateRegisterRecords(
            @Arg("account") @NotNull final Account account,
            @Arg("recordsToUpdate") @NotNull final List<AccountRegisterRecord> recordsToUpdate,
            @Arg("recordsToAdd") @NotNull final List<AccountRegisterRecord> recordsToAdd
    ) {
        PermissionHelper.checkResponsibilityAndPermissions(
                ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_EDIT_CASH_BOOK),
                Sets.newHashSet(Iterables.transform(Iterables.concat(recordsToUpdate, recordsToAdd), TransactionInfo.FUNCTION_DEPARTMENT)),
                Sets.newHashSet(
                        Iterables.concat(
                                Collections.singleton(account),
                                Iterables.transform(Iterables.concat(recordsToUpdate, recordsToAdd), AccountRegisterRecord::getAccount)
                        )
                )

        );
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Maps an old transaction id to the id returned by updateTransaction. A later record in
        // the same batch that still carries the old id is redirected to the new transaction.
        Map<Guid, Guid> transactionsWithChangedIds = Maps.newHashMap();
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        for (AccountRegisterRecord record : recordsToUpdate) {
            // For example, if the first update turns id X into Y, then a second record with id X
            // is looked up, and sent to listeners, as Y.
            Guid transactionId =
                    transactionsWithChangedIds.containsKey(record.getId())
                            ? transactionsWithChangedIds.get(record.getId()) : record.getId();
            record.setId(transactionId);

            AccountingTransaction oldTransaction = em.get(AccountingTransaction.class, transactionId);
            // An id that no longer resolves, even after the redirect, stops the batch with a
            // RestoException.
            if (oldTransaction == null) {
                throw RestoException.format("Transaction with given id was not found: %s", transactionId);
            }

            // With manual store correction off, neither the register's account nor the record's
            // account may be a store.
            if (!restoProperties.isAccountingTransactionAllowManualStoreCorrection()) {
                checkAccountsAreNotStore(account, record.getAccount(), transactionId);
            }

            assertIsNotAutoPaymentTransaction(record);

            // Department changes are checked only when the record carries a department. A store
            // account must belong to that department. A non-null allowed set of the stored
            // transaction must contain it, while a null allowed set allows any department.
            Set<DepartmentEntity> allowedDepartments = oldTransaction.getAllowedDepartments();
            DepartmentEntity newDepartment = record.getDepartment();
            if (newDepartment != null) {
                checkStoresDepartments(newDepartment, account, record.getAccount());
                if (allowedDepartments != null && !allowedDepartments.contains(record.getDepartment())) {
                    throw DisplayableException.error(
                            RestoServerErrors.AccountingTransaction_cant_be_moved, newDepartment.getName(),
                            allowedDepartments.stream().map(CorporatedEntity::getName).collect(Collectors.toSet())
                    );
                }
            }

            // With the constraint property on, a record that is neither editable nor partially
            // editable is rejected before anything is written.
            if (restoProperties.isAccountingTransactionCheckConstraintsViolating() && !(record.isEditable() || record.isPartiallyEditable())) {
                throw DisplayableException.message(
                        RestoServerErrors.AccountingTransaction_doesnt_have_editable_type,
                        record.getType().getShortNameLocalizedMessage()
                ).warning(false).format(
                        "Attempt to process transaction of not editable type (type id(name) = %s(%s), transaction id = %s)",
                        record.getType().getId(), record.getType(), transactionId
                );
            }

            // updateTransaction may return a transaction with a different id from the one loaded,
            // which is why the redirect map is kept.
            final AccountingTransaction updatedTransaction = AccountingHelper.updateTransaction(record, oldTransaction);

            // Only the first change for a given old id is recorded, so later records keep being
            // sent to that first replacement.
            if (!Objects.equals(updatedTransaction.getId(), record.getId()) && !transactionsWithChangedIds.containsKey(record.getId())) {
                transactionsWithChangedIds.put(record.getId(), updatedTransaction.getId());
            }

            BackEvents.fireAccountingTransactionEdited(updatedTransaction, record.isToFlag());
        }
        // Added records are numbered from the CafeState counter when they have no number. The
        // transaction is then built from the record against the register's account, saved, and
        // announced.
        for (AccountRegisterRecord record : recordsToAdd) {
            if (!restoProperties.isAccountingTransactionAllowManualStoreCorrection()) {
                checkAccountsAreNotStore(account, record.getAccount(), record.getId());
            }
            if (StringUtils.isEmpty(record.getNumber())) {
                int number = CafeState.getInstance().getNextCustomTransactionNumber();
                record.setNumber(String.valueOf(number));
            }
            AccountingTransaction transaction = record.createTransaction(account);
            transaction.save();
            BackEvents.fireAccountingTransactionAdded(transaction, record.isToFlag());
        }
    }

    /**
     * Checks each account that is a store and a Store instance. Accounts that are not stores pass
     * without any check.
     */
    private static void checkStoresDepartments(
            @NotNull final DepartmentEntity department,
            @NotNull final Account account1,
            @NotNull final Account account2
    ) {
        if (account1.isStore() && account1 instanceof Store) {
            checkStoreDepartment(department, (Store) account1);
        }
        if (account2.isStore() && account2 instanceof Store) {
            checkStoreDepartment(department, (Store) account2);
        }
    }

    private static void checkStoreDepartment(@NotNull final DepartmentEntity department, @NotNull final Store store) {
        final DepartmentEntity storeDepartment = store.getDepartment();
        // The department must equal the store's own department exactly. The error names the
        // store's department, the store and the requested department.
        if (!Objects.equals(department, storeDepartment)) {
            throw DisplayableException.error(
                    RestoServerErrors.AccountingTransaction_bad_department_on_store_transaction,
                    storeDepartment.getName(),
                    store.getName(),
                    department.getName()
            );
        }
    }

    @Op
    public static void deleteRegisterRecords(@Arg("records") @NotNull Set<Guid> recordIds) {
        // Records are deleted one by one in set iteration order. An exception from one id ends the
        // loop.
        for (Guid id : recordIds) {
            deleteRegisterRecord(id);
        }
    }

    @Op
    public static void deleteRegisterRecord(@Arg("id") Guid id) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A missing transaction is reported as outside the accounting period, with the
        // cannot-be-deleted text as the message body.
        AccountingTransaction transaction = em.get(AccountingTransaction.class, id);
        if (transaction == null) {
            throw DisplayableException.message(RestoServerErrors.AccountingTransaction_is_out_of_accounting_period)
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.AccountingTransaction_cant_be_deleted))
                    .cause(null);
        }

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // With the constraint property on, a type that is not editable cannot be deleted by hand.
        if (restoProperties.isAccountingTransactionCheckConstraintsViolating() && !transaction.getType().isEditableAdjusted()) {
            throw DisplayableException.message(
                    RestoServerErrors.AccountingTransaction_doesnt_have_editable_type,
                    transaction.getType().getShortNameLocalizedMessage()
            ).warning(false).format(
                    "Attempt to process transaction of not editable type (type id(name) = %s(%s), transaction id = %s)",
                    transaction.getType().getId(), transaction.getType(), transaction.getId()
            );
        }

        if (!restoProperties.isAccountingTransactionAllowManualStoreCorrection()) {
            checkAccountsAreNotStore(transaction);
        }

        // Penalty and bonus transactions are cancelled through EmployeeHelper instead of being
        // deleted here, and this branch skips the permission check below.
        if (transaction instanceof PenaltyOrBonusTransaction) {
            EmployeeHelper.cancelPenaltyOrBonusTransaction(id, "", false);
        } else {
            // Other transactions need both finance permissions for their departments and for both
            // accounts before they are deleted.
            PermissionHelper.checkResponsibilityAndPermissions(
                    ImmutableSet.of(Permission.CAN_ACCESS_FINANCES, Permission.CAN_EDIT_CASH_BOOK),
                    transaction.getDepartments(),
                    ImmutableSet.of(transaction.getAccountFrom(), transaction.getAccountTo())
            );
            // Linked closed-session document items are removed before the transaction itself.
            AccountingHelper.deleteClosedSessionDocumentItems(transaction.getId());
            transaction.delete();
        }
        // Listeners are notified for both branches, with false as the direction flag.
        BackEvents.fireAccountingTransactionDeleted(transaction, false);
    }

    private static void checkAccountsAreNotStore(Account account1, Account account2, @NotNull Guid transactionId) {
        assertIsNotStore(account1, transactionId);
        assertIsNotStore(account2, transactionId);
    }

    private static void checkAccountsAreNotStore(@NotNull AccountingTransaction tr) {
        assertIsNotStore(tr.getAccountFrom(), tr.getId());
        assertIsNotStore(tr.getAccountTo(), tr.getId());
    }

    /**
     * A null account passes. Only a store account raises the warning, and the transaction id is
     * put into the log text.
     */
    private static void assertIsNotStore(Account account, @NotNull Guid transactionId) {
        if (account != null && account.isStore()) {
            throw DisplayableException.message(
                    RestoServerErrors.AccountingTransaction_store_cant_be_changed_manually,
                    account.getNameLocalized()
            ).warning(false).format(
                    "Attempt to manually modify store transaction (transaction id = %s)",
                    transactionId
            );
        }
    }

    /**
     * A correction of type incoming service payment or invoice payment cannot use the
     * money-given-on-account account. The stored transaction is loaded only to be included in the
     * log message.
     */
    private static void assertIsNotAutoPaymentTransaction(AccountRegisterRecord record) {
        final Account moneyGivenOnAccount = CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount();
        if ((record.getType() == TransactionType.INCOMING_SERVICE_PAYMENT || record.getType() == TransactionType.INVOICE_PAYMENT) &&
            moneyGivenOnAccount.equals(record.getAccount())) {
            AccountingTransaction transaction = RestoServiceLocator.get(EntityManager.class).get(AccountingTransaction.class, record.getId());
            throw DisplayableException.message(
                RestoServerErrors.AccountingTransaction_manual_to_auto_invoice_payment_forgery,
                moneyGivenOnAccount.getName()
            ).format(
                "Attempt to disguise manual payment transaction as auto. Correction record: %s, existing transaction: %s",
                record, transaction
            );
        }
    }

    @NotTransacted
    @NotNull
    private static Map<Account, BigDecimal> postprocessSumsByAccounts(@NotNull final Map<Account, BigDecimal> amounts) {
        // Works on a copy, so the DAO's map is never changed.
        final Map<Account, BigDecimal> result = new HashMap<>(amounts);
        // Every known account is visited. Income and expense accounts are removed, accounts
        // without data get zero, and accounts outside the assets group have their sign flipped.
        // For example, an asset at 300 stays 300, a liability at -200 becomes 200, and an income
        // account disappears.
        for (Account account : RestoServiceLocator.get(EntityManager.class).getAllCopy(Account.class)) {
            if (account.getType().getGroup() == AccountTypeGroup.INCOME_EXPENSES) {
                result.remove(account);
                continue;
            }

            // Zero-filled accounts skip the negation, since zero has no sign. Keys in the DAO map
            // that are not among the known accounts pass through unchanged.
            if (!amounts.containsKey(account)) {
                result.put(account, BigDecimal.ZERO);
                continue;
            }

            if (account.getType().getGroup() != AccountTypeGroup.ASSETS) {
                result.put(account, result.get(account).negate());
            }
        }

        return result;
    }

    /**
     * Возвращает суммы по счетам, кроме счетов доходов и расходов. Нулевая сумма задается, если данные по счету отсутствуют.
     * Для счетов, не относящихся к активам, знак суммы меняется на противоположный
     *
     * @param dateAt      дата, на которую собирается баланс
     * @param departments список департаментов или {@code null}
     * @return словарь счёт->сумма
     */
    @UsesDB(requiresSync = false)
    @Op
    @NotNull
    public static Map<Account, BigDecimal> getAccountsBalanceForDepartments(
            @Arg("dateAt") @NotNull final Date dateAt,
            @Arg("department") @Nullable final List<DepartmentEntity> departments
    ) {
        final Map<Account, BigDecimal> amounts;
        // A null list totals over every department. Otherwise the list becomes a set, so
        // duplicates are ignored.
        if (departments == null) {
            amounts = RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSum(dateAt).getAmounts();
        } else {
            final Set<DepartmentEntity> departmentSet = new HashSet<>(departments);
            amounts = RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSumForDepartments(dateAt, departmentSet).getAmounts();
        }
        return postprocessSumsByAccounts(amounts);
    }

    /**
     * Возвращает сумму на счёте на заданную дату
     *
     * @param dateAt    дата, на которую считается
     * @param account   искомый счёт
     * @param department департамент или {@code null}
     * @return сумма
     */
    @UsesDB(requiresSync = false)
    @Op
    @NotNull
    public static BigDecimal getAccountBalanceForDepartment(
            @Arg("dateAt") @NotNull final Date dateAt,
            @Arg("account") @NotNull final Account account,
            @Arg("department") @Nullable final DepartmentEntity department
    ) {
        // Unlike getAccountsBalanceForDepartments, this returns the raw DAO total with no sign
        // flip for accounts that are not assets.
        final BigDecimal totalSum = RestoServiceLocator.get(TransactionsDao.class)
                .getTotalSum(dateAt, account, department);
        return totalSum;
    }

    /**
     * Ищет сумму на кассовых счетах на каждом департаменте
     *
     * @param dateAt      дата, на которую собирается баланс
     * @param departments список департаментов
     * @return сумма на кассовых счетах на каждом департаменте
     */
    @UsesDB(requiresSync = false)
    @Op
    @NotNull
    public static Map<DepartmentEntity, Map<Account, BigDecimal>> getCashAccountsBalanceByDepartments(
            @Arg("dateAt") @NotNull final Date dateAt,
            @Arg("departments") @NotNull final List<DepartmentEntity> departments
    ) {
        // Each department runs its own balance query. The result uses the post-processed sums, so
        // sign and zero-fill rules apply. Only accounts of type CASH are kept.
        final Map<DepartmentEntity, Map<Account, BigDecimal>> result = new HashMap<>();
        for (DepartmentEntity department : departments) {
            final Map<Account, BigDecimal> cashAccountsBalances = new HashMap<>();
            AccountingService.getAccountsBalanceForDepartments(dateAt, Collections.singletonList(department)).entrySet().stream()
                    .filter(entry -> entry.getKey().getType() == AccountType.CASH)
                    .forEach(entry -> cashAccountsBalances.put(entry.getKey(), entry.getValue()));
            // Every given department gets an entry, even when its map of cash accounts is empty.
            result.put(department, cashAccountsBalances);
        }
        return result;
    }

    /**
     * Возвращает сумму на счёте контрагента для одного департамента на заданную дату
     *
     * @param dateAt      дата, на которую считается
     * @param account     искомый счёт
     * @param department  департамент или {@code null}
     * @param counteragent контрагент
     * @return сумма
     */
    @UsesDB(requiresSync = false)
    @Op
    @NotNull
    public static BigDecimal getAccountBalanceForDepartmentAndCounteragent(
            @Arg("dateAt") @NotNull final Date dateAt,
            @Arg("account") @NotNull final Account account,
            @Arg("department") @Nullable final DepartmentEntity department,
            @Arg("counteragent") @Nullable final User counteragent
    ) {
        // This is the raw DAO total for one department and counteragent, with no post-processing.
        final BigDecimal totalSum = RestoServiceLocator.get(TransactionsDao.class).getTotalSum(dateAt, account, department, counteragent);
        return totalSum;
    }

    /**
     * Возвращает сумму на счёте контрагента на заданную дату
     *
     * @param dateAt      дата, на которую считается
     * @param account     искомый счёт
     * @param counteragent контрагент
     * @return сумма
     */
    @UsesDB(requiresSync = false)
    @Op
    @NotNull
    public static BigDecimal getAccountBalanceForCounteragent(
            @Arg("dateAt") @NotNull final Date dateAt,
            @Arg("account") @NotNull final Account account,
            @Arg("counteragent") @Nullable final User counteragent
    ) {
        // This is the raw DAO total for the counteragent over all departments, with no
        // post-processing.
        final BigDecimal totalSum = RestoServiceLocator.get(TransactionsDao.class).getTotalSum(dateAt, account, counteragent);
        return totalSum;
    }

    @Op
    public static void addPayInOutType(@Arg("payInOutType") ByValue<PayInOutType> payInOutType) {
        // The type is saved as sent, with no validation. Listeners get the incoming value.
        EntityUtil.saveEntity(payInOutType);
        BackEvents.firePayInOutTypeCreated(payInOutType.value());
    }

    @Op
    public static void updatePayInOutType(@Arg("payInOutType") ByValue<PayInOutType> payInOutType) {
        EntityUtil.updateEntity(payInOutType);
        BackEvents.firePayInOutTypeUpdated(payInOutType.value());
    }

    @Op
    public static void deletePayInOutType(@Arg("payInOutType") PayInOutType payInOutType) {
        // markDeleted is used for deletion, while undelete clears the flag through
        // setDeleted(false). Both fire the same deleted event, each with its own flag.
        payInOutType.markDeleted();
        BackEvents.firePayInOutTypeDeleted(payInOutType, true);
    }

    @Op
    public static void undeletePayInOutType(@Arg("payInOutType") PayInOutType payInOutType) {
        payInOutType.setDeleted(false);
        BackEvents.firePayInOutTypeDeleted(payInOutType, false);
    }

    @Op
    public static void addRemovalType(@Arg("removalType") ByValue<RemovalType> removalType,
                                      @Arg("LocalId") Integer localId) {
        // A given localId is set before saving, so it is stored together with the rest of the
        // type.
        if (localId != null) {
            removalType.value().setLocalId(localId);
        }
        EntityUtil.saveEntity(removalType);
        BackEvents.fireRemovalTypeCreated(removalType.value());
    }

    @Op
    public static void updateRemovalType(@Arg("removalType") ByValue<RemovalType> removalType,
                                         @Arg("LocalId") Integer localId) {
        // A given localId goes through mergeSaveOrUpdate on the incoming value instead of
        // EntityUtil.updateEntity.
        if (localId != null) {
            removalType.value().setLocalId(localId);
            removalType.value().mergeSaveOrUpdate();
        } else {
            EntityUtil.updateEntity(removalType);
        }
        BackEvents.fireRemovalTypeUpdated(removalType.value());
    }

    @Op
    public static void deleteRemovalType(@Arg("removalType") RemovalType removalType, @Arg("delete") boolean delete) {
        // A single operation covers both deletion and restoring, chosen by the flag.
        removalType.setDeleted(delete);
        BackEvents.fireRemovalTypeDeleted(removalType, delete);
    }

    @Op
    public static void addPaymentType(@Arg("paymentType") ByValue<PaymentType> paymentType,
                                      @Arg("LocalId") Integer localId) {
        // The localId is applied before the save. The department and processor checks run after
        // the save, on the stored instance.
        if (localId != null) {
            paymentType.value().setLocalId(localId);
        }
        PaymentType savedType = EntityUtil.saveEntity(paymentType);
        checkPaymentTypeAndDiscountDepartments(savedType);
        assertAccountsNotNull(savedType);
        BackEvents.firePaymentTypeCreated(paymentType.value());
    }

    @Op
    public static void updatePaymentType(@Arg("paymentType") ByValue<PaymentType> paymentType,
                                         @Arg("LocalId") Integer localId) {
        PaymentType originalType = EntityUtil.getOriginalEntity(paymentType);
        // The original departments are copied before updateEntity, so the comparison below sees
        // the set as it was before the change.
        Set<DepartmentEntity> originalDepartments = (originalType != null && originalType.getDepartments() != null)
            ? Sets.newHashSet(originalType.getDepartments()) : null;

        PaymentType changedType = EntityUtil.updateEntity(paymentType);
        // The incoming deleted flag is applied through deletePaymentType, so every update also
        // fires a payment-type-deleted event with that flag.
        deletePaymentType(changedType, paymentType.value().isDeleted());
        Set<DepartmentEntity> changedDepartments = changedType.getDepartments();

        checkPaymentTypeAndDiscountDepartments(changedType);
        assertAccountsNotNull(changedType);

        // When the department set changes, the revision of discount constraints that reference
        // this type is bumped. Without a stored original nothing is bumped, and two null sets
        // count as equal.
        if (originalType != null && !Objects.equals(originalDepartments, changedDepartments)) {
            updatePaymentTypeDiscountConstraints(changedType);
        }

        if (localId != null) {
            // In this method the localId is set after the update, on the changed entity.
            changedType.setLocalId(localId);
        }
        BackEvents.firePaymentTypeUpdated(paymentType.value());
    }

    private static void checkPaymentTypeAndDiscountDepartments(@NotNull PaymentType paymentType) {
        // Applies only in a chain edition, and only when the linked discount is limited to
        // departments. The payment type must then list departments that all belong to the
        // discount's set. For example, a discount with {D1, D2} accepts a type with {D1}, but
        // rejects {D3} or null.
        if (EditionManager.getInstance().current().isChain() && paymentType.getDiscount() != null && paymentType.getDiscount().getDepartments() != null) {
            if (paymentType.getDepartments() == null || !paymentType.getDiscount().getDepartments().containsAll(paymentType.getDepartments())) {
                throw DisplayableException.error(RestoServerErrors.PaymentType_is_linked_to_departments_but_discount_isnt);
            }
        }
    }

    private static void assertAccountsNotNull(@NotNull PaymentType paymentType) {
        DocumentProcessor<?, ?, ?, ?> documentProcessor = paymentType.getDocumentProcessor();
        // Only an IncomingReturnedInvoiceProcessor is validated. Any other processor, or none,
        // passes.
        if (documentProcessor instanceof IncomingReturnedInvoiceProcessor) {
            ((IncomingReturnedInvoiceProcessor) documentProcessor).assertIsValid();
        }
    }

    private static void updatePaymentTypeDiscountConstraints(@NotNull PaymentType paymentType) {
        EntityManager manager = RestoServiceLocator.get(EntityManager.class);
        // Scans every constraint that is not deleted and bumps the revision of those pointing at
        // this payment type.
        for (PaymentTypeDiscountConstraint constraint : manager.getAllNotDeletedCopy(PaymentTypeDiscountConstraint.class)) {
            if (paymentType.equals(constraint.getPaymentType())) {
                constraint.bumpRevision();
            }
        }
    }

    @Op
    public static void updatePaymentSystem(@Arg("paymentSystem") ByValue<PaymentSystem> paymentSystem) {
        // Updates the payment system without firing any event.
        EntityUtil.updateEntity(paymentSystem);
    }

    @Op
    public static void deletePaymentType(@Arg("paymentType") PaymentType paymentType, @Arg("delete") boolean delete) {
        paymentType.setDeleted(delete);
        BackEvents.firePaymentTypeDeleted(paymentType, delete);
    }

    @SuppressWarnings("deprecation")
    @Op
    public static void createOrUpdatePaymentTypes(@Arg("paymentType") List<ByValue<PaymentType>> paymentTypes) {
        // A null list is ignored. Each entry is saved or updated as is, with no localId, no
        // department or processor checks, and no events.
        if (paymentTypes != null) {
            for (ByValue<PaymentType> type : paymentTypes) {
                EntityUtil.saveOrUpdateEntity(type);
            }
        }
    }
    
    @Op
    public static Collection<AccountingTransaction> addPayInOrOutByDepartments(
        @Arg("account") Account account,
        @Arg("counterAgentTo") @Nullable User counterAgentTo,
        @Arg("payInOutType") PayInOutType payInOutType,
        @Arg("date") Date date,
        @Arg("counterAgent") @Nullable User counterAgent,
        @Arg("corrAccount") Account corrAccount,
        @Arg("departmentSumMap") Map<DepartmentEntity, BigDecimal> departmentSumMap,
        @Arg("cashFlowCategory") @Nullable CashFlowCategory cashFlowCategory,
        @Arg("conception") @Nullable Conception conception,
        @Arg("payrollId") @Nullable Guid payrollId,
        @Arg("cashOrderNumber") @Nullable String cashOrderNumber,
        @Arg("comment") @Nullable String comment) {

        // Creates one pay-in or payout per department entry, in map iteration order. The returned
        // collection keeps that order. Every transaction shares all arguments except sum and
        // department.
        Collection<AccountingTransaction> transactions = Lists.newArrayList();

        for (Entry<DepartmentEntity, BigDecimal> entry : departmentSumMap.entrySet()) {
            transactions.add(addPayInOrOut(account, counterAgentTo, payInOutType, date, counterAgent, corrAccount,
                    entry.getValue(), entry.getKey(), cashFlowCategory, conception, payrollId, cashOrderNumber, comment));
        }

        return transactions;
    }

    /**
     * Creates and saves one pay-in or payout. The sum must be non-negative, and the transaction
     * type decides its sign. The transaction moves from corrAccount and counterAgent to account
     * and counterAgentTo. It also gets a cash order number, an optional payroll link and a
     * conception.
     */
    public static AccountingTransaction addPayInOrOut(
        @Arg("account") Account account,
        @Arg("counterAgentTo") @Nullable User counterAgentTo,
        @Arg("payInOutType") PayInOutType payInOutType,
        @Arg("date") Date date,
        @Arg("counterAgent") @Nullable User counterAgent,
        @Arg("corrAccount") Account corrAccount,
        @Arg("sum") BigDecimal sum,
        @Arg("department") DepartmentEntity department,
        @Arg("cashFlowCategory") @Nullable CashFlowCategory cashFlowCategory,
        @Arg("conception") @Nullable Conception conception,
        @Arg("payrollId") @Nullable Guid payrollId,
        @Arg("cashOrderNumber") @Nullable String cashOrderNumber,
        @Arg("comment") String comment) {
        if (sum.signum() < 0) {
            throw RestoException.format("sum is negative: %s", sum);
        }

        // PAYIN keeps the sum and PAYOUT negates it, so a payout of 100 is posted as -100. Pay
        // collections and every other type are rejected.
        switch(payInOutType.getTransactionType()) {
            case PAYIN:
                break;
            case PAYOUT:
                sum = sum.negate();
                break;
            case PAY_COLLECTION:
                throw RestoException.format("Pay collections are not allowed for office");
            default:
                throw RestoException.format("Illegal transaction type: %s", payInOutType.getTransactionType());
        }

        // The employee-salary department check runs before the transaction is built.
        EmployeeHelper.assertEmployeeSalaryDepartment(department, counterAgent, date);

        // The final comment comes from the pay-in/out type, which is given the caller's comment.
        final TransactionSettings settings = new TransactionSettings(date, payInOutType.getTransactionType(), new AccountingTransactionPart(corrAccount, counterAgent),
                new AccountingTransactionPart(account, counterAgentTo), sum);
        settings.department(department);
        settings.cashFlowCategory(cashFlowCategory);
        settings.comment(payInOutType.getTransactionComment(comment));

        final AccountingTransaction transaction = new AccountingTransaction(settings);

        // A caller-supplied cash order number is used as is. Otherwise one is generated through
        // the cash-order stub document.
        if (cashOrderNumber != null) {
            transaction.setCashOrderNumber(cashOrderNumber);
        } else {
            AccountingService.assignTransactionCashOrderNumber(transaction);
        }

        // The payroll is fetched with getStrict and linked as the transaction's document.
        if (payrollId != null) {
            transaction.fillDocumentInfo(RestoServiceLocator.get(EntityManager.class).getStrict(Payroll.class, payrollId));
        }

        // A conception is filled in only if the transaction still has none at this point. The
        // caller's conception wins over the type's default.
        if (transaction.getConception() == null) {
            if (conception != null) {
                transaction.setConception(conception);
            } else if (payInOutType.getConception() != null){
                transaction.setConception(payInOutType.getConception());
            }
        }

        // The transaction is saved here, and callers receive it already saved.
        transaction.save();

        return transaction;
    }

    /**
     * Выплата нескольким сотрудникам. Суммы распределяются согласно map userPays в порядке итерации.
     *
     * @param userPays       Map с работниками и их выплатами.
     * @param account        Счет, по которому производится выплата.
     * @param payInOutType   Тип выплаты
     * @param date           дата
     * @return произведенные транзакции
     */
    @SuppressWarnings("deprecation")
    @Op(waitFlush = true)
    public static Map<User, AccountingTransaction> addPayInOrOutForListEmployees(
        @Arg("userPays") Map<User, BigDecimal> userPays,
        @Arg("account") Account account,
        @Arg("counterAgentTo") @Nullable User counterAgentTo,
        @Arg("payInOutType") PayInOutType payInOutType,
        @Arg("date") Date date,
        @Arg("corrAccount") Account corrAccount,
        @Arg("department") DepartmentEntity department,
        @Arg("cashFlowCategory") @Nullable CashFlowCategory cashFlowCategory,
        @Arg("conception") @Nullable Conception conception,
        @Arg("payrollId") @Nullable Guid payrollId,
        @Arg("cashOrderNumber") @Nullable String cashOrderNumber,
        @Arg("comment") String comment) {
        // Makes one addPayInOrOut call per employee, with the employee as the counteragent on the
        // correspondent side. A non-null cashOrderNumber is shared by every transaction created.
        // Each result is keyed by its employee.
        Map<User, AccountingTransaction> transactions = new HashMap<>();
        for (Entry<User, BigDecimal> userPay : userPays.entrySet()) {
            AccountingTransaction transaction = addPayInOrOut(account, counterAgentTo, payInOutType, date,
                userPay.getKey(),
                corrAccount, userPay.getValue(), department, cashFlowCategory, conception, payrollId, cashOrderNumber, comment);
            transactions.put(userPay.getKey(), transaction);
        }
        return transactions;
    }

    public static void assignTransactionCashOrderNumber(AccountingTransaction transaction) {
        // A null cash-order stub, or a stub that already has a number, leaves the transaction
        // untouched. Otherwise a new number is generated, stored on the stub, and copied into the
        // transaction.
        StubDocument cashOrder = transaction.createCashOrderDocument();
        if (cashOrder != null && Strings.isNullOrEmpty(cashOrder.getDocumentNumber())) {
            DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
            String number = numberManager.generateNew(cashOrder);
            cashOrder.setDocumentNumber(number);
            cashOrder.saveNumber();
            transaction.setCashOrderNumber(number);
        }
    }

    /**
     * Builds an unsaved transaction from the cafe's opening-balance account into the given
     * account, on the account's start-balance date. Debit accounts keep the sum, and other
     * accounts get it negated, so 1000 on a non-debit account becomes -1000.
     */
    private static AccountingTransaction createOpeningBalanceTransaction(Account account) {
        Date date = account.getStartBalanceDate();
        Account accountFrom = CafeSetup.getCafe().getAccounts().getOpeningBalance();

        BigDecimal sum = account.getStartBalanceSum();
        return new AccountingTransaction(date, TransactionType.OPENING_BALANCE,
            new AccountingTransactionPart(accountFrom),
            new AccountingTransactionPart(account),
            account.getType().isDebitAccount() ? sum : sum.negate());
    }

    @Op
    public static void addOrderType(@Arg("orderType") ByValue<OrderType> orderType) {
        // Order types are saved and updated without validation. Listeners get the incoming value.
        EntityUtil.saveEntity(orderType);
        BackEvents.fireOrderTypeCreated(orderType.value());
    }

    @Op
    public static void updateOrderType(@Arg("orderType") ByValue<OrderType> orderType) {
        EntityUtil.updateEntity(orderType);
        BackEvents.fireOrderTypeUpdated(orderType.value());
    }

    @Op
    public static void deleteOrderType(@Arg("orderType") OrderType orderType) {
        // Deleting uses markDeleted and undeleting clears the flag. The same deleted event carries
        // the flag either way.
        orderType.markDeleted();
        BackEvents.fireOrderTypeDeleted(orderType, true);
    }

    @Op
    public static void undeleteOrderType(@Arg("orderType") OrderType orderType) {
        orderType.setDeleted(false);
        BackEvents.fireOrderTypeDeleted(orderType, false);
    }

}
