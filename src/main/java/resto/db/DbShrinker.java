/*
 * Deletes all data older than a cutoff date and replaces it with opening-balance records, so that
 * account balances and store stock stay the same. The constructor builds an ordered list of
 * shrinkers. The order is: session-based deletes, truncation of the summary tables, and then one
 * date-based delete per entity class, sorted by foreign keys. run() works in stages. First, one
 * Hibernate session measures balances, runs the shrinkers and writes initial invoices and
 * opening-balance transactions. Next the summaries are recomputed and the balances are measured
 * again and compared. After that the two price tables are rebuilt over JDBC, and the shrink info
 * is recorded. The cutoff field is the state shared by run() and the shrinkers.
 */
package resto.db;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Inheritance;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.accounting.dao.TransactionsBalanceInitializer;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.accounting.dao.TransactionsSumSessionInitializer;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.reports.StoreProductPair;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductIncomeTransaction;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.back.timetable.TimeTableItem;
import resto.back.vatinvoice.model.DetailedVatInvoice;
import resto.back.vatinvoice.model.VatInvoice;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.ProjectionListCached;
import resto.db.hibernate.TypedCriteria;
import resto.db.hibernate.TypedProjection;
import resto.db.metadata.ClassMetaData;
import resto.devices.Terminal;
import resto.event.RestoEvent;
import resto.event.UserEvent;
import resto.event.UserEventBuilder;
import resto.front.CafeSetup;
import resto.permissions.UserAuthorizer;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.Named;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class DbShrinker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Caps how many differing keys assertBalancesAreEqual collects and prints. The limit is
     * applied inside the stream, so with 250 mismatches only the first 100 found are reported.
     */
    private static final long BALANCE_DIFFERENCES_OUTPUT_LIMIT = 100;

    /**
     * Cutoff date. Rows strictly older than this are deleted. It is copied in the constructor, so
     * later changes to the caller's Date object do not move the cutoff. runCleaners passes it to
     * every shrinker.
     */
    private Date date;

    /**
     * Supplies the entity classes scanned by createCleaners. Field initializers run before the
     * constructor body, so this is set by the time the constructor calls createCleaners.
     */
    private EntityClassesResolver classesResolver = new ClassPathEntityClassesResolver();

    /**
     * Explicit header-to-item class pairs. initFieldData checks this map first and only falls back
     * to reading the first type argument of the header's generic superclass when a class is absent
     * here.
     */
    private static final Map<Class, Class> ITEM_CLASS_MAP = new HashMap<>() {
        {
            put(AssemblyChart.class, AssemblyChartItem.class);
            put(IndependentPriceList.class, IndependentPriceListItem.class);
            put(PreparedAssemblyChart.class, PreparedAssemblyChartItem.class);
            put(SupplierPriceList.class, SupplierPriceListItem.class);
        }
    };

    /**
     * Name of the column in the item table that points to the header, used verbatim in the item
     * delete SQL. For these classes it replaces the scan of item fields, which would otherwise
     * produce a field name plus "_id". The price-list entries carry no "_id" suffix.
     */
    private static final Map<Class, String> PARENT_COLUMN_MAP = new HashMap<>() {
        {
            put(IndependentPriceList.class, "priceList");
            put(SupplierPriceList.class, "priceList");
            put(VatInvoice.class, "vatInvoice_id");
            put(DetailedVatInvoice.class, "vatInvoice_id");
        }
    };

    /**
     * Entity classes that get no per-class date cleaner. It is read only once, inside
     * createCleaners during construction, so adding to the set afterwards has no effect. The
     * session, summary, schedule and attendance shrinkers are added regardless of it.
     */
    private Set<Class<? extends Entity>> ignoredClasses;

    /**
     * Shrinks with no ignored classes.
     */
    public DbShrinker(Date date) {
        this(date, new HashSet<>());
    }

    /**
     * The whole cleaner list is built here, including the entity scan and foreign-key sort, so
     * configuration errors such as a missing parent column surface as exceptions from the
     * constructor.
     */
    public DbShrinker(Date date, Set<Class<? extends Entity>> ignoredClasses) {
        this.date = DateUtils.copyDate(date);
        this.ignoredClasses = ignoredClasses;
        createCleaners();
    }

    /**
     * Requires that the caller is not inside an executor context and that no Hibernate session is
     * open. Throws RuntimeException if any of the three balance views differ before and after
     * shrinking; in that case the price tables and shrink info are not touched. The previous
     * terminal session is restored in finally on both success and failure.
     */
    public void run() throws Exception {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        HibernateSession.assetNotOpened();
        // A dedicated terminal session is authorized as the cafe's system user and installed as
        // current for the whole run. setSession returns the previous session so that finally can
        // put it back.
        Terminal terminal = Terminal.getTerminal("dbShrinker", "dbShrinkTerminal", true);
        TerminalSessionImpl terminalSession = new TerminalSessionImpl(terminal);
        terminalSession.back().authorize(new UserAuthorizer(CafeSetup.getCafe().getSystemUser()));
        TerminalSession oldSession = TerminalSessionImpl.setSession(terminalSession);
        try {
            // Compute the balances before the shrinking operation
            AtomicReference<Date> unmodifiedTransactionsFirstDateRef = new AtomicReference<>(null);
            // Accumulators are declared outside the lambda so their contents survive after the
            // session closes. The AtomicReference above exists for the same reason: a lambda
            // cannot assign a local.
            AmountMap<Account, BigDecimal> sumByAccountBeforeShrink = AmountMap.newInstance();
            AmountMap<StoreProductPair, BigDecimal> amountByStoreProductBeforeShrink = AmountMap.newInstance();
            AmountMap<StoreProductPair, BigDecimal> sumByStoreProductBeforeShrink = AmountMap.newInstance();
            HibernateSession.exec(() -> {
                // CafeSessionShrinker deletes order payments by session, not by date. So payments
                // dated on or after the cutoff but belonging to a session opened before it are
                // removed too. They are collected here so their effect can be folded into the
                // opening balances and the comparison window can cover them.
                final List<AccountingTransaction> transactionsWithEarlierSessionDate = getOrderPaymentTransactionsWithEarlierSessionDate(date);
                // The comparison boundary is the start of the day after the latest of those
                // payments. With none, orElse falls back to the cutoff itself. So every deleted
                // transaction lies before the boundary, and summing up to it must give the same
                // totals before and after.
                Date modifiedTransactionsLastDate = transactionsWithEarlierSessionDate.stream()
                        .map(RestoEvent::getDate)
                        .max(Date::compareTo)
                        .orElse(date);
                Date unmodifiedTransactionsFirstDate = DateUtils.toStartOfTheNextDay(modifiedTransactionsLastDate);

                // Kept for the after-shrink query and the price-table rebuild, which both run
                // outside this lambda.
                unmodifiedTransactionsFirstDateRef.set(unmodifiedTransactionsFirstDate);

                LOG.info.format("Selecting balances before shrinking, date < %s", unmodifiedTransactionsFirstDate);
                // Totals up to the boundary, not the cutoff. These are the reference values that
                // the after-shrink query in the second session must reproduce.
                sumByAccountBeforeShrink.addAll(RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSum(unmodifiedTransactionsFirstDate));
                amountByStoreProductBeforeShrink.addAll(RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedAmount(unmodifiedTransactionsFirstDate));
                sumByStoreProductBeforeShrink.addAll(RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedSum(unmodifiedTransactionsFirstDate));

                LOG.info.format("Selecting balances before shrinking, date < %s", date);
                // Counteragent totals up to the cutoff, plus the net effect of the
                // session-straddling payments. Those payments are deleted even though they are
                // dated after the cutoff, so their effect must move into the opening balance to
                // keep the totals unchanged.
                AmountMap<AccountDepartmentCounteragentKey, BigDecimal> initialSumByAccountDepartmentCounteragent = RestoServiceLocator.get(TransactionsDao.class).getTotalAccountDepartmentCounteragentSum(date);
                initialSumByAccountDepartmentCounteragent.addAll(summarizeTransactions(transactionsWithEarlierSessionDate));
                // Per store and product quantities and sums up to the cutoff. They become the
                // lines of the initial incoming invoices.
                AmountMap<StoreProductPair, BigDecimal> initialAmountByStoreProduct = RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedAmount(date);
                AmountMap<StoreProductPair, BigDecimal> initialSumByStoreProduct = RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedSum(date);

                LOG.info("Shrinking database to date " + DateUtils.TIMESTAMP_FORMAT.format(date));
                // The replacement records are written only after all shrinkers have run. They are
                // dated exactly at the cutoff, which the shrinkers' strict "< date" conditions
                // would not match anyway.
                runCleaners();

                saveStoreProductInitialBalance(date, initialAmountByStoreProduct, initialSumByStoreProduct);
                saveCounteragentInitialBalance(date, initialSumByAccountDepartmentCounteragent);
            });

            // Recalculate the summarized transaction balances
            TransactionsBalanceInitializer.calculateSummarizedTransactions();
            // Together with the call above, rebuilds the summary tables that
            // ATransactionSumsShrinker truncated. This runs outside any session and must finish
            // before the after-shrink balances are read.
            TransactionsSumSessionInitializer.calculateSummarizedTransactions();

            // Compute the balances after the shrinking operation
            AmountMap<Account, BigDecimal> sumByAccountAfterShrink = AmountMap.newInstance();
            // Same three queries with the same boundary as before the shrink, so the maps are
            // directly comparable key by key.
            AmountMap<StoreProductPair, BigDecimal> amountByStoreProductAfterShrink = AmountMap.newInstance();
            AmountMap<StoreProductPair, BigDecimal> sumByStoreProductAfterShrink = AmountMap.newInstance();
            HibernateSession.exec(() -> {
                LOG.info.format("Selecting balances after shrinking, date < %s", unmodifiedTransactionsFirstDateRef.get());
                sumByAccountAfterShrink.addAll(RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSum(unmodifiedTransactionsFirstDateRef.get()));
                amountByStoreProductAfterShrink.addAll(RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedAmount(unmodifiedTransactionsFirstDateRef.get()));
                sumByStoreProductAfterShrink.addAll(RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedSum(unmodifiedTransactionsFirstDateRef.get()));
            });


            // Checking whether the balances are the same before and after the shrinking operation
            assertBalancesAreEqual("SUM_BY_ACCOUNT", sumByAccountBeforeShrink, sumByAccountAfterShrink);
            // Each check throws on the first mismatching view, so later checks and everything
            // after them are skipped once one view differs.
            assertBalancesAreEqual("AMOUNT_BY_STORE_PRODUCT", amountByStoreProductBeforeShrink, amountByStoreProductAfterShrink);
            assertBalancesAreEqual("SUM_BY_STORE_PRODUCT", sumByStoreProductBeforeShrink, sumByStoreProductAfterShrink);
            LOG.info.format("The balances before shrinking are equal to the balances after shrinking!");

            // Both price tables are rebuilt in one transaction on the user connection, using the
            // boundary date rather than the cutoff. Their rows come from the transactions that
            // remain, including the newly written initial invoices.
            DBUtil.runTransacted(RestoDataSource.USER_CONNECTION, userConnection -> {
                upgradePriceTableInvoiceIncomeItem(userConnection, unmodifiedTransactionsFirstDateRef.get());
                upgradePriceTableAllIncomeItem(userConnection, unmodifiedTransactionsFirstDateRef.get());
            });

            HibernateSession.exec(() -> {
                // Update the last database cleaning data
                DbShrinkInfo dbShrinkInfo = TypedCriteria.forClass(DbShrinkInfo.class).uniqueResultStrict();

                // Execution end time is stamped every run. The shrink date below only ever moves
                // forward.
                dbShrinkInfo.setLastDbShrinkExecutionEndTime(new Date());

                // The new date is truncated to the start of its day. A shrink to an earlier day
                // than the recorded one leaves the later recorded date in place, and a null
                // recorded date is always replaced.
                Date currentShrinkDate = dbShrinkInfo.getLastDbShrinkDate();
                Date newShrinkDate = DateUtils.toStartOfTheDay(date);
                if (currentShrinkDate == null || DateUtils.isAfter(newShrinkDate, currentShrinkDate)) {
                    dbShrinkInfo.setLastDbShrinkDate(newShrinkDate);
                }

                // A completion event carrying the cutoff is saved in the same session as the
                // shrink info update.
                UserEvent shrinkCompletedEvent = new UserEventBuilder("dbShrinkCompleted")
                        .setAttribute("dbShrinkDate", date)
                        .getEvent();
                HibernateSession.get().save(shrinkCompletedEvent);
            });
        } finally {
            // Restores whatever session was current before run(), even if it was null.
            TerminalSessionImpl.setSession(oldSession);
        }
    }

    /**
     * Compares two maps over the union of their keys, so a key present on only one side is also
     * checked. Equality is decided by the vector space of the before map, not by
     * BigDecimal.equals. The keys are gathered into a Set, so the printed differences have no
     * particular order. The count in the header is already bounded by the stream limit.
     */
    private <TKey> void assertBalancesAreEqual(@NotNull String aggregationStrategyName, @NotNull AmountMap<TKey, BigDecimal> balancesBefore, @NotNull AmountMap<TKey, BigDecimal> balancesAfter) {
        LOG.info.format("Checking balances using the '%s' aggregation strategy", aggregationStrategyName);

        DecimalVectorSpace<BigDecimal> valueComparer = balancesBefore.getVectorSpace();

        Set<TKey> differentEntryKeys = Stream.concat(balancesBefore.getKeys().stream(), balancesAfter.getKeys().stream())
                .distinct()
                .filter(
                        key -> !valueComparer.areEqual(
                                balancesBefore.getAmount(key),
                                balancesAfter.getAmount(key)
                        )
                )
                .limit(BALANCE_DIFFERENCES_OUTPUT_LIMIT)
                .collect(Collectors.toSet());

        if (!differentEntryKeys.isEmpty()) {
            // The message lists each differing key with both amounts. The exception aborts run()
            // before the price tables and shrink info are updated.
            StringBuilder errorMessageBuilder = new StringBuilder(
                    String.format(
                            "There are differences between the balances before and after database shrinking (%s, first %d differences):%n",
                            aggregationStrategyName,
                            Math.min(differentEntryKeys.size(), BALANCE_DIFFERENCES_OUTPUT_LIMIT)
                    )
            );

            for (TKey key : differentEntryKeys) {
                errorMessageBuilder.append(String.format(
                        "key=%s, balanceBefore=%s, balanceAfter=%s%n",
                        key,
                        balancesBefore.getAmount(key),
                        balancesAfter.getAmount(key)
                ));
            }

            throw new RuntimeException(errorMessageBuilder.toString());
        }
    }

    /**
     * Creates one incoming invoice per store, dated at the cutoff, to carry the store balances
     * that existed before it. A null store key is skipped. Products are the union of the amount
     * and sum keys, sorted by name, each added as a zero-VAT line with its own income transaction.
     * The invoice total then goes into one CUSTOM accounting transaction from the opening-balance
     * account to the suppliers account, for whatever supplier the invoice holds.
     */
    private static void saveStoreProductInitialBalance(@NotNull Date dateIncoming, @NotNull AmountMap<StoreProductPair, BigDecimal> initialAmountByStoreProduct, @NotNull AmountMap<StoreProductPair, BigDecimal> initialSumByStoreProduct) {
        StoresProductsBalance balance = new StoresProductsBalance(dateIncoming, initialAmountByStoreProduct, initialSumByStoreProduct);
        LOG.debug("Generating initial invoices");
        for (Store store : balance.getStores()) {
            if (store == null) {
                continue;
            }
            IncomingInvoice invoice = new IncomingInvoice(dateIncoming, CafeSetup.getCafe().getAdministrator(), "1");
            invoice.setDefaultStore(store);
            // The status is set by reflection rather than through the document's own methods, so
            // the invoice is stored already marked PROCESSED.
            ReflectionUtil.setFieldByReflection(invoice, "status", DocumentStatus.PROCESSED);
            StoreBalance storeBalance = balance.getBalance(store);
            List<Product> sortedProducts = Stream.concat(
                    storeBalance.getAmounts().keySet().stream(), storeBalance.getSums().keySet().stream()
            )
                    .distinct()
                    .sorted(Named.COMPARATOR)
                    .collect(Collectors.toList());
            BigDecimal totalSum = BigDecimal.ZERO;
            for (Product product : sortedProducts) {
                BigDecimal amount = storeBalance.getAmount(product);
                BigDecimal sum = storeBalance.getSum(product);
                // Running total of all line sums for this store. It becomes the amount of the
                // single accounting transaction saved after the loop.
                totalSum = totalSum.add(sum);
                IncomingInvoiceItem item = invoice.addItem(product, store, amount, sum);
                item.setNdsPercent(BigDecimal.ZERO);
                item.recomputeAndUpdatePriceWithoutNds();
                // Each line gets its own income transaction, tagged with the invoice's supplier
                // and the store's department. These are the per-product movements that the
                // store-product balance queries sum over.
                ProductIncomeTransaction transaction = ProductIncomeTransaction.newIncomeInstance(invoice, item, sum, BigDecimal.ZERO);
                transaction.setCounteragentFrom(invoice.getSupplier());
                transaction.setDepartment(store.getDepartment());
                HibernateSession.get().save(transaction);
            }
            HibernateSession.get().save(invoice);
            TransactionSettings settings = new TransactionSettings(dateIncoming, TransactionType.CUSTOM,
                    new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getOpeningBalance()),
                    new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), invoice.getSupplier()),
                    totalSum).department(store.getDepartment());
            HibernateSession.get().save(new AccountingTransaction(settings, invoice));
        }
    }

    /**
     * Writes OPENING_BALANCE transactions for every non-store account, department and counteragent
     * balance. Store accounts are skipped because saveStoreProductInitialBalance already covers
     * them, and zero balances are skipped. A positive balance flows from the opening-balance
     * account to the key's account. A negative one reverses the direction with the absolute value:
     * a balance of -50 becomes a transfer of 50 from the account to the opening-balance account.
     */
    private static void saveCounteragentInitialBalance(@NotNull Date dateIncoming, @NotNull AmountMap<AccountDepartmentCounteragentKey, BigDecimal> balances) {
        Account openingBalanceAcc = CafeSetup.getCafe().getChartOfAccounts().getOpeningBalance();
        for (AccountDepartmentCounteragentKey key : balances.getKeys()) {
            if (key.getAccount().isStore()) {
                continue;
            }
            BigDecimal sum = balances.getAmount(key);
            if (DecimalUtils.isZero(sum)) {
                continue;
            }
            AccountingTransactionPart from = new AccountingTransactionPart(openingBalanceAcc);
            AccountingTransactionPart to = new AccountingTransactionPart(key.getAccount(), key.getCounteragent());
            AccountingTransaction transaction = new AccountingTransaction(dateIncoming, TransactionType.OPENING_BALANCE,
                    (sum.signum() == 1) ? from : to, (sum.signum() == 1) ? to : from, sum.abs());
            // The department comes from the key, so each opening entry stays in the department its
            // balance came from.
            transaction.setDepartment(key.getDepartment());
            HibernateSession.get().save(transaction);
        }

    }

    /**
     * Возвращает список транзакций оплаты заказов с датой не раньше переданной,
     * сессии которых в таблице CloseSessionEvent открыты раньше переданной даты
     */
    private static List<AccountingTransaction> getOrderPaymentTransactionsWithEarlierSessionDate(@NotNull Date date) {
        // The subquery selects the session ids of sessions opened before the cutoff, taken from
        // CloseSessionEvent rows. It is projected as a single column so it can be used in the IN
        // condition below.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        DetachedCriteria sessionCriteria = DetachedCriteria.forClass(CloseSessionEvent.class);
        sessionCriteria.add(CloseSessionEvent.OPEN_DATE.lessThan(date));

        ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(CloseSessionEvent.SESSION_ID.typedValue());
        TypedProjection<CriteriaResult> sessionIdProjection = projectionBuilder.build();
        ProjectionList projectionList = ProjectionListCached.build();
        sessionIdProjection.appendTo(projectionList);
        sessionCriteria.setProjection(projectionList);

        Criteria transactionCriteria = HibernateSession.get().createCriteria(OrderPaymentTransaction.class);
        // Only transactions dated on or after the cutoff are returned. Older ones in the same
        // sessions are already covered by the DAO totals up to the cutoff, so including them would
        // count them twice.
        transactionCriteria.add(AccountingTransaction.DATE.greaterOrEquals(date));
        transactionCriteria.add(AccountingTransaction.SESSION_ID.isIn(sessionCriteria));
        // The criteria is built for OrderPaymentTransaction, which is what summarizeTransactions
        // relies on when it casts every element.
        return transactionCriteria.list();
    }

    /**
     * Суммирует транзакции по группировке (счёт, подразделение, контрагент):
     * поступления на счёт минус списания со счёта
     * @param transactions транзакции
     */
    private AmountMap<AccountDepartmentCounteragentKey, BigDecimal> summarizeTransactions(List<AccountingTransaction> transactions) {
        // Each transaction adds its sum once under the source key and once under the target key,
        // both using the transaction's single department. The result is target totals minus source
        // totals. For example, one payment of 30 from account A to account B yields A: -30 and B:
        // +30. Every element must be an OrderPaymentTransaction, or the cast throws
        // ClassCastException.
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> fromBalances = AmountMap.newInstance();
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> toBalances = AmountMap.newInstance();
        for (Object o : transactions) {
            OrderPaymentTransaction tr = (OrderPaymentTransaction) o;
            AccountDepartmentCounteragentKey fromKey =
                    new AccountDepartmentCounteragentKey(tr.getAccountFrom(), tr.getDepartment(), tr.getCounteragentFrom());
            AccountDepartmentCounteragentKey toKey =
                    new AccountDepartmentCounteragentKey(tr.getAccountTo(), tr.getDepartment(), tr.getCounteragentTo());
            fromBalances.add(fromKey, tr.getSum());
            toBalances.add(toKey, tr.getSum());
        }
        AmountMap<AccountDepartmentCounteragentKey, BigDecimal> resultBalances = AmountMap.newInstance();
        resultBalances.addAll(toBalances);
        resultBalances.subtractAll(fromBalances);
        return resultBalances;
    }

    /**
     * Rebuilds the invoice-income price table for all rows before the given date. First it deletes
     * them. Then it reinserts one row per date, store and product from the remaining invoice
     * transactions. Then it chains validity periods.
     */
    private static void upgradePriceTableInvoiceIncomeItem(Connection connection, Date date) {
        executeUpdate(connection,
                "DELETE FROM PriceTableInvoiceIncomeItem WHERE dateFrom < ?",
                date
        );

        // The id generator expression comes from the connection and is spliced into the SQL text.
        // It is not bound as a parameter.
        final String newIdFunction = DBUtil.getGuidNewIdFunction(connection);

        // New rows take the next revision from DBVersion and use the transaction date as dateFrom.
        // The store comes from the transaction's target account. Only rows with dtype PIT and type
        // INVOIC are aggregated, with the sums grouped per date, product and account.
        executeUpdate(connection,
                "INSERT INTO PriceTableInvoiceIncomeItem (        \n" +
                        "            id                                   \n" +
                        "          , revision                             \n" +
                        "          , dateCreated                          \n" +
                        "          , dateFrom                             \n" +
                        "          , store                                \n" +
                        "          , product                              \n" +
                        "          , value_amount                         \n" +
                        "          , value_sum                            \n" +
                        "            )                                    \n" +
                        "     SELECT " + newIdFunction + "                \n" +
                        "          , (SELECT revision + 1 FROM DBVersion) \n" +
                        "          , CURRENT_TIMESTAMP                    \n" +
                        "          , date                                 \n" +
                        "          , to_account                           \n" +
                        "          , to_product                           \n" +
                        "          , SUM(to_amount)                       \n" +
                        "          , SUM(sum)                             \n" +
                        "       FROM AccountingTransaction                \n" +
                        "      WHERE date < ?                             \n" +
                        "        AND dtype='PIT'                          \n" +
                        "        AND type='INVOIC'                        \n" +
                        "   GROUP BY date, to_product, to_account         \n" +
                        "   ORDER BY date;                                \n"
                ,
                date
        );

        // Sets each rebuilt row's dateTo to the earliest later dateFrom for the same store and
        // product. The join looks at all rows, including those at or after the boundary. So the
        // last rebuilt row ends where the first untouched row begins. For rows at days d1 < d2 <
        // d3, d1 ends at d2 and d2 ends at d3.
        executeUpdate(connection,
                "UPDATE PriceTableInvoiceIncomeItem                                                       \n" +
                        "   SET dateTo = nextDateFrom                                                             \n" +
                        "  FROM (SELECT ptii.id ptiiId                                                            \n" +
                        "             , ptii.store                                                                \n" +
                        "             , ptii.product                                                              \n" +
                        "             , ptii.dateFrom                                                             \n" +
                        "             , ptii.dateTo                                                               \n" +
                        "             , MIN(ptiiNext.dateFrom) nextDateFrom                                       \n" +
                        "          FROM PriceTableInvoiceIncomeItem ptii                                          \n" +
                        "          JOIN PriceTableInvoiceIncomeItem ptiiNext ON (ptii.id <> ptiiNext.id           \n" +
                        "                                                   AND ptii.store = ptiiNext.store       \n" +
                        "                                                   AND ptii.product = ptiiNext.product   \n" +
                        "                                                   AND ptii.dateFrom < ptiiNext.dateFrom \n" +
                        "                                             )                                           \n" +
                        "         WHERE ptii.dateFrom < ?                                                         \n" +
                        "      GROUP BY ptii.id                                                                   \n" +
                        "             , ptii.store                                                                \n" +
                        "             , ptii.product                                                              \n" +
                        "             , ptii.dateFrom                                                             \n" +
                        "             , ptii.dateTo                                                               \n" +
                        "       ) t                                                                               \n" +
                        "  WHERE PriceTableInvoiceIncomeItem.id = ptiiId;                                         \n"
                ,
                date
        );

        // Rows before the boundary that found no successor stay open-ended: their null dateTo
        // becomes DateUtils.MAX_DATE.
        executeUpdate(connection,
                "UPDATE PriceTableInvoiceIncomeItem    \n" +
                        "   SET dateTo = ?                     \n" +
                        " WHERE dateTo IS NULL                 \n" +
                        "   AND dateFrom < ?                   \n"
                ,
                DateUtils.MAX_DATE, date
        );
    }

    /**
     * Same delete, reinsert and chain sequence as the invoice-income table. This one aggregates
     * every transaction whose type is in the listed set, with no dtype filter, and COALESCE turns
     * null sums into 0.
     */
    private static void upgradePriceTableAllIncomeItem(Connection connection, Date date) {
        executeUpdate(connection,
                "DELETE FROM PriceTableAllIncomeItem WHERE dateFrom < ?",
                date
        );

        final String newIdFunction = DBUtil.getGuidNewIdFunction(connection);

        executeUpdate(connection,
                "INSERT INTO PriceTableAllIncomeItem (                                       \n" +
                        "            id                                                              \n" +
                        "          , revision                                                        \n" +
                        "          , dateCreated                                                     \n" +
                        "          , dateFrom                                                        \n" +
                        "          , store                                                           \n" +
                        "          , product                                                         \n" +
                        "          , value_amount                                                    \n" +
                        "          , value_sum                                                       \n" +
                        "            )                                                               \n" +
                        "     SELECT " + newIdFunction + "                                           \n" +
                        "          , (SELECT revision + 1 FROM DBVersion)                            \n" +
                        "          , CURRENT_TIMESTAMP                                               \n" +
                        "          , date                                                            \n" +
                        "          , to_account                                                      \n" +
                        "          , to_product                                                      \n" +
                        "          , COALESCE(SUM(to_amount), 0)                                     \n" +
                        "          , COALESCE(SUM(sum), 0)                                           \n" +
                        "       FROM AccountingTransaction                                           \n" +
                        "      WHERE type IN ('INVOIC', 'IRINV', 'TRNSF', 'TRANS', 'PROD','DASMBL')  \n" +
                        "        AND date < ?                                                        \n" +
                        "   GROUP BY date, to_product, to_account                                    \n" +
                        "   ORDER BY date;                                                           \n"
                ,
                date
        );

        // Closes each rebuilt period at the next later dateFrom of the same store and product,
        // looking at the table as a whole, exactly as for the invoice-income table.
        executeUpdate(connection,
                "UPDATE PriceTableAllIncomeItem                                                              \n" +
                        "   SET dateTo = nextDateFrom                                                             \n" +
                        "  FROM (SELECT ptii.id ptiiId                                                            \n" +
                        "             , ptii.store                                                                \n" +
                        "             , ptii.product                                                              \n" +
                        "             , ptii.dateFrom                                                             \n" +
                        "             , ptii.dateTo                                                               \n" +
                        "             , MIN(ptiiNext.dateFrom) nextDateFrom                                       \n" +
                        "          FROM PriceTableAllIncomeItem ptii                                              \n" +
                        "          JOIN PriceTableAllIncomeItem ptiiNext ON (ptii.id <> ptiiNext.id               \n" +
                        "                                               AND ptii.store = ptiiNext.store           \n" +
                        "                                               AND ptii.product = ptiiNext.product       \n" +
                        "                                               AND ptii.dateFrom < ptiiNext.dateFrom     \n" +
                        "                                             )                                           \n" +
                        "         WHERE ptii.dateFrom < ?                                                         \n" +
                        "      GROUP BY ptii.id                                                                   \n" +
                        "             , ptii.store                                                                \n" +
                        "             , ptii.product                                                              \n" +
                        "             , ptii.dateFrom                                                             \n" +
                        "             , ptii.dateTo                                                               \n" +
                        "       ) t                                                                               \n" +
                        "  WHERE PriceTableAllIncomeItem.id = ptiiId;                                             \n"
                ,
                date
        );

        // Periods still open after chaining are given MAX_DATE as their end.
        executeUpdate(connection,
                "UPDATE PriceTableAllIncomeItem    \n" +
                        "   SET dateTo = ?                 \n" +
                        " WHERE dateTo IS NULL             \n" +
                        "   AND dateFrom < ?               \n"
                ,
                DateUtils.MAX_DATE, date
        );
    }

    /**
     * Binds the arguments to the plain "?" placeholders through QueryBuilder and runs the
     * statement on the given JDBC connection. The SQL text and the affected row count are logged
     * at info level, and the count is returned.
     */
    private static int executeUpdate(@NotNull Connection connection, @NonNls @Language("SQL") String query, Object... args) {
        final QueryBuilder queryBuilder = new QueryBuilder(query, args);

        LOG.info.format("Execute update:%n%s", queryBuilder);
        final int affectedRows = queryBuilder.executeUpdate(connection);
        LOG.info.format("Updated rows: %d", affectedRows);

        return affectedRows;
    }

    /**
     * Empties the three transaction summary tables completely, regardless of the date. run()
     * refills them through the two initializers after the shrink session, before the balances are
     * compared.
     */
    private static class ATransactionSumsShrinker implements Shrinker {
        @Override
        public void doShrink(Date date) {
            HibernateSession.get().createSQLQuery("TRUNCATE TABLE ATransactionBalance").executeUpdate();
            HibernateSession.get().createSQLQuery("TRUNCATE TABLE ATransactionSum").executeUpdate();
            HibernateSession.get().createSQLQuery("TRUNCATE TABLE ATransactionSumSession").executeUpdate();
        }
    }

    /**
     * Deletes everything tied to sessions opened before the cutoff, selected through
     * CloseSessionEvent.openDate, so rows dated after the cutoff in such sessions go too.
     * createCleaners adds this shrinker first, so the CloseSessionEvent rows it queries have not
     * yet been removed by any date cleaner. ItemSaleEvent and OrderPaymentEvent get no date
     * cleaner, so they are removed only here.
     */
    private static class CafeSessionShrinker implements Shrinker {

        @Override
        public void doShrink(Date dateTo) {
            // The steps run in order. Delivery and OrderCustomer rows are deleted before
            // OrderPaymentEvent, because their subqueries find orders through OrderPaymentEvent
            // and would match nothing once those rows are gone.
            shrinkTable(dateTo, "ItemSaleEvent", "session.id", "session.id");
            shrinkOpeWithDelivery(dateTo);
            shrinkTable(dateTo, "OrderPaymentTransaction", "sessionId", "session.id");
            shrinkTable(dateTo, "SessionRevenueEntry", "closeEvent", "id");
            shrinkTable(dateTo, "UserActionEvent", "session.id", "session.id");
        }

        /**
         * Uses the Hibernate "?0" placeholder style because these run through
         * HibernateUtil.executeUpdate, unlike the JDBC "?" queries elsewhere.
         */
        private static void shrinkOpeWithDelivery(Date date) {
            executeDeleteSql(
                    new QueryBuilder(
                            "DELETE FROM Delivery WHERE orderId IN         \n" +
                                    "       (SELECT orderId FROM OrderPaymentEvent \n" +
                                    "               WHERE session.id IN            \n" +
                                    "                    (SELECT session.id        \n" +
                                    "                       FROM CloseSessionEvent \n" +
                                    "                      WHERE openDate < ?0))",
                            date)
            );
            executeDeleteSql(
                    new QueryBuilder(
                            "DELETE FROM OrderCustomer WHERE orderId IN         \n" +
                                    "       (SELECT orderId FROM OrderPaymentEvent \n" +
                                    "               WHERE session.id IN            \n" +
                                    "                    (SELECT session.id        \n" +
                                    "                       FROM CloseSessionEvent \n" +
                                    "                      WHERE openDate < ?0))",
                            date)
            );
            executeDeleteSql(
                    new QueryBuilder(
                            "DELETE FROM OrderPaymentEvent         \n" +
                                    "       WHERE session.id IN            \n" +
                                    "            (SELECT session.id        \n" +
                                    "               FROM CloseSessionEvent \n" +
                                    "              WHERE openDate < ?0)",
                            date)
            );
        }

        /**
         * Runs a delete through Hibernate. The statement and the deleted row count are logged only
         * when debug is enabled.
         */
        private static void executeDeleteSql(QueryBuilder queryBuilder) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing sql: " + queryBuilder);
            }
            int count = HibernateUtil.executeUpdate(queryBuilder);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleted " + count + " rows");
            }
        }

        /**
         * Builds a delete keyed on session membership by concatenating the names. For example,
         * shrinkTable(d, "SessionRevenueEntry", "closeEvent", "id") deletes SessionRevenueEntry
         * rows whose closeEvent is in the ids of CloseSessionEvent rows with openDate before d.
         * The names are only ever constants from doShrink.
         */
        private static void shrinkTable(Date dateTo, String tableName, String sessionIdColumnName,
                String cseSessionIdColumnName) {
            final QueryBuilder builder = new QueryBuilder("DELETE FROM " + tableName
                    + " WHERE " + sessionIdColumnName + "  IN (SELECT " + cseSessionIdColumnName
                    + "        FROM CloseSessionEvent"
                    + "       WHERE openDate < ?0)",
                    dateTo);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing sql: " + builder);
            }
            final int countDeleted = HibernateUtil.executeUpdate(builder);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Execute query:\n" + builder.getQuery() + "\n dateTo=" +
                        dateTo + ", deleted entities: " + countDeleted);
            }
        }
    }

    /**
     * Deletes rows of one entity class whose date field is before the cutoff. If the class has
     * document items, it first deletes the item rows whose header is missing or older than the
     * cutoff. An optional extra condition narrows only the header delete.
     */
    private static class DateFieldShrinker implements Shrinker {
        private String dateField;
        private Class cls;

        /**
         * Column in the item table that references the header. It is null when the class has no
         * item class.
         */
        private String parentColumnName = null;

        /**
         * Item entity whose rows are deleted before the header rows. It stays null for classes
         * without items.
         */
        private Class<?> itemClass = null;

        /**
         * Extra condition appended with AND to the header delete. It is never applied to the item
         * delete.
         */
        private String whereClause;

        public DateFieldShrinker(String dateField, Class cls) {
            this(dateField, cls, null);
        }

        public DateFieldShrinker(String dateField, Class cls, String whereClause) {
            this.dateField = dateField;
            this.cls = cls;
            this.whereClause = whereClause;
            initFieldData(cls);
        }

        /**
         * Finds the item class from ITEM_CLASS_MAP or, failing that, from the first type argument
         * of the generic superclass. A type argument that is not a Class, is a DocumentItem.None,
         * or is not a DocumentItem means no items. The parent column comes from PARENT_COLUMN_MAP
         * or from the first item field whose declared type can hold this class, named field +
         * "_id". If an item class is found but no column, construction fails with RestoException.
         */
        private void initFieldData(Class cls) {
            if (ITEM_CLASS_MAP.containsKey(cls)) {
                itemClass = ITEM_CLASS_MAP.get(cls);
            } else {
                if (!(cls.getGenericSuperclass() instanceof ParameterizedType)) {
                    return;
                }
                final ParameterizedType superClass = (ParameterizedType) cls.getGenericSuperclass();
                final Type type = superClass.getActualTypeArguments()[0];
                if (!(type instanceof Class<?>)) {
                    return;
                }

                // This local shadows the field, which is assigned only through this.itemClass
                // below.
                final Class<?> itemClass = (Class<?>) type;
                if (DocumentItem.None.class.isAssignableFrom(itemClass)) {
                    return;
                } else if (DocumentItem.class.isAssignableFrom(itemClass)) {
                    this.itemClass = (Class) type;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug.format("Class %s has items of type %s", cls.getName(),
                                itemClass.getName());
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug.format("Class %s parametrized by non-item type %s, ignoring",
                                cls.getName(), itemClass.getName());
                    }
                }
            }
            // Classes without items return here and keep a null parent column, so doShrink skips
            // the item delete.
            if (itemClass == null) {
                return;
            }
            if (PARENT_COLUMN_MAP.containsKey(cls)) {
                parentColumnName = PARENT_COLUMN_MAP.get(cls);
            } else {
                ClassMetaData<?> clsMetaData = ClassMetaData.getMetaData(itemClass);
                // The first matching field wins. If an item field typed as a common supertype
                // comes before the real parent field, that field's name is used instead.
                for (Field field : clsMetaData.getFields()) {
                    if (field.getType().isAssignableFrom(cls)) {
                        parentColumnName = field.getName() + "_id";
                        break;
                    }
                }
            }

            if (parentColumnName == null)
                throw RestoException.format("Parent column not found for %s", itemClass.getName());
        }


        /**
         * Items are deleted first, while their headers still exist to be tested. The NOT EXISTS
         * branch also removes items whose header row is already gone. The item delete runs as SQL
         * on the session's JDBC connection with a "?" placeholder. The header delete is a
         * Hibernate query with "?0", named by the class's simple name.
         */
        @Override
        public void doShrink(Date date) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Deleting " + cls.getName());
            }
            final String mainTableName = cls.getSimpleName();
            if (itemClass != null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Clearing " + cls.getName());
                }
                final String itemTableName = itemClass.getSimpleName();
                final QueryBuilder builder = new QueryBuilder(
                        "DELETE FROM " + itemTableName +
                                "\n WHERE \n " +
                                " NOT EXISTS (SELECT id FROM " + mainTableName +
                                "\n               WHERE id = " + parentColumnName + ")" +
                                "   OR EXISTS (SELECT id FROM " + mainTableName +
                                "               WHERE id =  " + parentColumnName + " AND " + dateField + " < ?)", date
                );
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Executing sql: " + builder);
                }

                int rows = builder.executeUpdate(HibernateSession.getJDBCConnection());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Deleted " + rows + " rows");
                }
            }
            // Only the header delete gets the extra where clause. Items of headers excluded by
            // that clause are still removed if the header is older than the cutoff.
            QueryBuilder builder = new QueryBuilder("DELETE FROM " + mainTableName + " WHERE " + dateField + " < ?0", date);
            if (whereClause != null) {
                builder.append(" AND ");
                builder.append(whereClause);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Executing sql: " + builder);
            }
            int rows = builder.createQuery(HibernateSession.get()).executeUpdate();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleted " + rows + " rows");
            }
        }

        /**
         * Logged when the cleaner is added and run. It has the form class@dateField, followed by
         * "item" itemClass@parentColumn when items exist.
         */
        @Override
        public String toString() {
            String description = cls.getName() + "@" + dateField;
            if (itemClass != null) {
                description += " item " + itemClass.getName() + "@" + parentColumnName;
            }
            return description;
        }
    }


    /**
     * Заходит в базу и очищает её до переданной даты
     */
    private interface Shrinker {
        /**
         * Each implementation receives the cutoff and runs inside the Hibernate session that run()
         * opens, which is why they can use HibernateSession.get().
         */
        void doShrink(Date date);
    }

    /**
     * Чистилки, запускаемые по порядку
     */
    public List<Shrinker> shrinkers = new ArrayList<>();

    /**
     * Добавить ещё какую-нибудь чистилку
     */
    public void addCleaner(Shrinker shrinker) {
        // Shrinkers run in the order they are added, so a cleaner appended here runs after all
        // those created in the constructor.
        if (LOG.isInfoEnabled()) {
            LOG.info("Adding " + shrinker);
        }
        shrinkers.add(shrinker);
    }

    /**
     * Очистить базу до даты date
     */
    private void runCleaners() {
        // Runs every shrinker with the same cutoff. An exception from any shrinker stops the rest
        // and propagates out of the shrink session in run().
        for (Shrinker shrinker : shrinkers) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Running shrinker " + shrinker);
            }
            shrinker.doShrink(date);
        }
    }

    /**
     * The entity classes are sorted by the foreign-key helper before per-class cleaners are added,
     * so the delete order follows that sort. Only classes with javax.persistence.Entity and
     * without Inheritance are considered, and ignored classes are skipped. RestoEvent classes are
     * cleaned by "date", except the two handled by session. Documents are cleaned by
     * "dateIncoming", except TimeTableItem, which is cleaned by "dateTo". A class matching two
     * rules gets two cleaners.
     */
    private void createCleaners() {
        List<Class<?>> classes = Lists.newArrayList(classesResolver.getEntityClasses());
        RestoServiceLocator.get(HibernateConfiguration.class).getForeignKeysHelper()
                .sortPersistedClasses(classes, true);
        // Session-based deletion goes first, while CloseSessionEvent rows still exist for its
        // subqueries. Summary truncation comes next.
        addCleaner(new CafeSessionShrinker());
        addCleaner(new ATransactionSumsShrinker());
        for (Class<?> cls : classes) {
            // The annotation is fully qualified because the project's own Entity type, used in
            // ignoredClasses, has the same simple name.
            if (cls.isAnnotationPresent(javax.persistence.Entity.class)
                    && !cls.isAnnotationPresent(Inheritance.class)) {
                if (!ignoredClasses.contains(cls)) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Adding class " + cls.getName());
                    }
                    if (RestoEvent.class.isAssignableFrom(cls) &&
                            !ItemSaleEvent.class.isAssignableFrom(cls)
                            && !OrderPaymentEvent.class.isAssignableFrom(cls)) {
                        addCleaner(new DateFieldShrinker("date", cls));
                    }
                    if (AbstractDocument.class.isAssignableFrom(cls) &&
                            !TimeTableItem.class.isAssignableFrom(cls)) {
                        addCleaner(new DateFieldShrinker("dateIncoming", cls));
                    }
                    if (TimeTableItem.class.isAssignableFrom(cls)) {
                        addCleaner(new DateFieldShrinker("dateTo", cls));
                    }
                }
            }
        }
        // Schedule and attendance items are always cleaned by "dateTo", last in the list, even
        // when they appear in ignoredClasses.
        addCleaner(new DateFieldShrinker("dateTo", EmployeeScheduleItem.class));
        addCleaner(new DateFieldShrinker("dateTo", EmployeeAttendanceEntry.class));
    }
}
