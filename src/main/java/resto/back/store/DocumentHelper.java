/*
 * Provides static helpers for store invoice documents: summing item totals, finding and building
 * payment transactions, choosing the central debit account from the document type and
 * counteragent, auto-paying internal transfers between linked incoming and outgoing invoices,
 * reprocessing documents by id, and computing a supplier's payment date. Payment lookups all go
 * through one private method that loads the document's transactions from TransactionsDao and
 * filters them with a predicate bound to that document. The create-payment methods only build an
 * AccountingTransaction from TransactionSettings, which pair two accounts, and the caller decides
 * whether to save it. Most methods read accounts from CafeSetup.getCafe() and services from
 * RestoServiceLocator, so both must be available when they are called.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.ProcessableDocument;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.WeekDays;

/**
 * Хелпер по Store.Document.
 */
@SuppressWarnings({"WeakerAccess", "UtilityClass"})
public final class DocumentHelper {
    // Shared logger for the warnings and info messages about fallbacks and skipped documents.
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Private constructor, so the class cannot be instantiated; every member is static.
    private DocumentHelper() {
    }

    /** Принадлежат ли подразделения одному и тому же юр.лицу. */
    public static boolean isSameJurPerson(@NotNull DepartmentEntity department1, @NotNull DepartmentEntity department2) {
        // The result is false whenever the first department has no legal entity, even if the
        // second also has none, because two nulls are never treated as a match.
        var jurPerson1 = department1.getJurPerson();
        return jurPerson1 != null && jurPerson1.equals(department2.getJurPerson());
    }

    /** Возвращает true, если накладная проведена. */
    public static boolean isProcessed(@NotNull AbstractInvoiceDocument<?> document) {
        return document.getStatus() == DocumentStatus.PROCESSED;
    }

    // Adds getSumAfterDiscount of each item whose amount is non-null and positive. For example,
    // items with amounts 2, 0 and -1 and discounted sums 100, 50 and -30 give 100. An invoice with
    // no items gives BigDecimal.ZERO.
    public static BigDecimal calcItemSum(AbstractInvoiceDocument<?> invoiceDocument) {
        BigDecimal result = BigDecimal.ZERO;
        for (var item : invoiceDocument.getItems()) {
            BigDecimal amount = item.getAmount();
            if (DecimalUtils.isNotNullAndPositive(amount)) {
                BigDecimal total = item.getSumAfterDiscount();
                result = result.add(total);
            }
        }
        return result;
    }

    /**
     * Авто-оплата внутреннего перемещения при различных юр.лицах исходящей накладной (из) и приходной (в).
     * <p><br>
     * Копирует оплаты из {@code fromInvoice} и создает их для {@code toInvoice}.
     *
     * @param fromInvoice исходящая накладная
     * @param toInvoice приходная накладная
     */
    public static void autoPayInternalTransferDiffJurPerson(AbstractInvoiceDocument<?> fromInvoice, AbstractInvoiceDocument<?> toInvoice) {
        // Returns without doing anything when auto-payment is disabled for this pair of invoices.
        if (!IncomingInvoice.checkAutoPaymentEnabled(fromInvoice, toInvoice)) {
            return;
        }

        // Оплаты копируются только при перемещении между разными юр.лицами
        if (isSameJurPerson(fromInvoice.getSingleDepartment(), toInvoice.getSingleDepartment())) {
            return;
        }

        // автооплата осуществляется только в случае отсутствия наших собственных оплат
        if (Iterables.isEmpty(getAllPaymentTransactions(toInvoice))) {

            // копируем уже созданные ранее оплаты для исходящей накладной и создаем для приходной
            Iterable<AccountingTransaction> toCopy = getManualPaymentTransactions(fromInvoice);
            // Each manual payment of the outgoing invoice is replayed through onPayment with the
            // incoming invoice as target, and its auto payments are not copied. This loop runs
            // only when the incoming invoice has no payments of any kind, manual or auto.
            for (AccountingTransaction transaction : toCopy) {
                fromInvoice.onPayment(transaction, toInvoice);
            }
        }
    }

    /**
     * Ищет по приходу исходящую накладную, которая связана с приходной.
     *
     * @param incomingInvoice приход
     * @return исходящая накладная, связанная с приходной
     */
    @Nullable
    public static OutgoingInvoice findLinkedInvoice(IncomingInvoice incomingInvoice) {

        // Loads every cached outgoing invoice and filters them in memory, so the cost grows with
        // the number of cached invoices.
        Collection<OutgoingInvoice> outgoingInvoices = RestoServiceLocator.get(AsyncEntityManager.class)
                .getAllCached(OutgoingInvoice.class);

        // Keeps the outgoing invoices whose internal incoming-invoice id equals the given
        // invoice's id. firstOrNull returns null when none match; when several match, the one
        // returned depends on the order of the collection.
        Collection<OutgoingInvoice> invoices = Collections2.filter(outgoingInvoices,
                Predicates.compose(Predicates.equalTo(incomingInvoice.getId()), OutgoingInvoice.FUNCTION_INTERNAL_INCOMING_INVOICE_ID)
        );

        return CollectionsUtil.firstOrNull(invoices);
    }

    // The opposite direction needs no scan, because it reads the link stored on the outgoing
    // invoice.
    public static IncomingInvoice findLinkedInvoice(OutgoingInvoice outgoingInvoice) {
        return outgoingInvoice.getLinkedIncomingInvoice();
    }

    /** Возвращает все транзакции оплаты накладной. */
    public static Iterable<AccountingTransaction> getAllPaymentTransactions(@NotNull AbstractInvoiceDocument<?> document) {
        // The method reference is bound to this document, so the document's own rule decides which
        // transactions count as payments.
        return getPaymentTransactions(document, document::isPaymentTransaction);
    }

    /** Возвращает транзакции ручной оплаты накладной. */
    public static Iterable<AccountingTransaction> getManualPaymentTransactions(@NotNull AbstractInvoiceDocument<?> document) {
        return getPaymentTransactions(document, document::isManualPaymentTransaction);
    }

    /** Возвращает транзакции авто-оплаты накладной. */
    public static Iterable<AccountingTransaction> getAutoPaymentTransactions(@NotNull AbstractInvoiceDocument<?> document) {
        return getPaymentTransactions(document, document::isAutoPaymentTransaction);
    }

    /** Возвращает транзакции документа, удовлетворяющие переданному условию. */
    private static Iterable<AccountingTransaction> getPaymentTransactions(
            @NotNull AbstractInvoiceDocument<?> document,
            @NotNull Predicate<AccountingTransaction> filter) {
        var transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Fetches every transaction linked to the document and copies the matching ones into a new
        // list, so callers can iterate the result several times or delete its elements without
        // querying the DAO again.
        Collection<AccountingTransaction> transactions = transactionsDao.getByDocument(document);
        return transactions.stream()
                .filter(filter)
                .collect(Collectors.toList());
    }

    /**
     * Авто-оплата внутреннего перемещения в рамках одного юр.лица
     *
     * @param incomingInvoice приходная накладная
     * @param outgoingInvoice исходящая накладная
     * @param paidDate дата под которой заводятся транзакции
     */
    public static void autoPayInternalTransferSameJurPerson(
            IncomingInvoice incomingInvoice, OutgoingInvoice outgoingInvoice, Date paidDate) {

        // Returns early when auto-payment is disabled for this pair, leaving any existing manual
        // payments in place.
        if (!IncomingInvoice.checkAutoPaymentEnabled(incomingInvoice, outgoingInvoice))
            return;

        // удаляем ручные оплаты
        for (AccountingTransaction paymentTransaction : getManualPaymentTransactions(incomingInvoice))
            paymentTransaction.delete();

        // Manual payments on both invoices are deleted before the new pair is created, so the old
        // manual payments do not remain next to the new ones. Auto payments are left untouched.
        for (AccountingTransaction paymentTransaction : getManualPaymentTransactions(outgoingInvoice))
            paymentTransaction.delete();

        // создаем оплаты

        Account internalSuppliersAccount = CafeSetup.getCafe().getAccounts().getInternalSuppliersAccount();
        // The amount comes from the incoming invoice's items and is used for both transactions, so
        // the two sides always carry the same sum even if the outgoing invoice's items differ.
        BigDecimal totalSum = calcItemSum(incomingInvoice);

        // приходная транзакция
        AccountingTransaction incomingPayment = createIncomingPayment(
                incomingInvoice, null, totalSum, internalSuppliersAccount,
                paidDate, incomingInvoice.getManualPaymentTransactionsTypeStrict());
        // The create methods only construct the transaction, so it is saved here. Both sides use
        // the internal suppliers account and no cash-flow category.
        incomingPayment.save();

        // исходящая транзакция
        AccountingTransaction outgoingPayment = createOutgoingPayment(
                outgoingInvoice, null, totalSum, internalSuppliersAccount,
                paidDate, outgoingInvoice.getManualPaymentTransactionsTypeStrict());
        outgoingPayment.save();
    }

    /**
     * Возвращает центральный счет (DEBIT) для проводок оплаты документа.
     *
     * @param docType тип документа.
     * @param counteragent контрагент документа, может быть null.
     */
    @NotNull
    public static Account getRevenueDebitAccountFor(@NotNull DocumentType docType, @Nullable User counteragent) {
        // Maps the document type to its central account. Sales documents use revenue incoming;
        // incoming invoices, services and returns use the suppliers account. The remaining types
        // depend on the counteragent.
        switch (docType) {
            case SALES_DOCUMENT:
            case SALES_RETURN_DOCUMENT:
                var revenueIncoming = CafeSetup.getCafe().getAccounts().getRevenueIncoming();
                return revenueIncoming;
            case INCOMING_INVOICE:
            case INCOMING_SERVICE:
            case RETURNED_INVOICE:
                var suppliersAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
                return suppliersAccount;
            // возврат приходной
            case INCOMING_RETURNED_INVOICE:
                // A return of an incoming invoice falls back to the suppliers account when there
                // is no counteragent. Otherwise the private overload picks the account from the
                // counteragent's role.
                var invoiceAccount = (counteragent == null)
                        // без контрагента используется счет поставщиков
                        ? CafeSetup.getCafe().getAccounts().getSuppliersAccount()
                        // иначе счет определяется по типу контрагента
                        : getRevenueDebitAccountFor(counteragent);

                return invoiceAccount;
            // исходящая накладная/услуга: счет определяется по типу контрагента
            case OUTGOING_INVOICE:
                // ???: зачем такой страшный фолбек?
                if (counteragent == null) {
                    // An outgoing invoice without a counteragent logs a warning and uses the
                    // suppliers account. An outgoing service without one uses revenue incoming
                    // instead and logs nothing.
                    LOG.warn.format("Null counteragent for document type %s, returning default %s", DocumentType.OUTGOING_INVOICE, CafeSetup.getCafe().getAccounts().getSuppliersAccount());
                    var account = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
                    return account;
                }
                var debitAccountFor = getRevenueDebitAccountFor(counteragent);
                return debitAccountFor;
            case OUTGOING_SERVICE:
                // ???: зачем такой страшный фолбек?
                var outgoingServiceAccount = counteragent == null
                        ? CafeSetup.getCafe().getAccounts().getRevenueIncoming()
                        : getRevenueDebitAccountFor(counteragent);

                return outgoingServiceAccount;
            // Any other document type throws, so the method never returns null for a type it
            // handles.
            default:
                throw RestoException.format("Cannot determine central account for document type %s", docType);
        }
    }

    // Checks the roles in the order supplier, client, employee, so a counteragent that is both
    // supplier and client gets the suppliers account. A counteragent with none of these roles
    // causes a RestoException.
    private static Account getRevenueDebitAccountFor(@NotNull User counteragent) {
        if (counteragent.isSupplier()) {
            return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
        } else if (counteragent.isClient()) {
            return CafeSetup.getCafe().getAccounts().getClientDeposits();
        } else if (counteragent.isEmployee()) {
            return CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
        } else {
            throw RestoException.format("Unknown client type for outgoing invoice: %s", counteragent);
        }
    }

    // Returns the same permission whatever type is passed.
    public static Permission getPermissionByDocumentType(DocumentType type) {
        return Permission.CAN_ACCESS_INVOICE_PAYMENT;
    }

    /**
     * Создает исходящую оплату (убытки).
     *
     * @param cashFlowCategory статья ДДС
     * @param sum сумма оплаты.
     * @param account Счет со стороны Поставщика, например касса.
     * @param paidDate дата оплаты.
     * @param paymentTransactionType тип транзакции. Для ручных оплат нужно
     *        передавать {@link AbstractInvoiceDocument#getManualPaymentTransactionsTypeStrict()}.
     * @return транзакция исходящей оплаты.
     */
    public static AccountingTransaction createOutgoingPayment(AbstractInvoiceDocument<?> document,
                                                              @Nullable CashFlowCategory cashFlowCategory,
                                                              BigDecimal sum,
                                                              Account account,
                                                              Date paidDate,
                                                              TransactionType paymentTransactionType) {
        // A department is attached only when the document has exactly one. With zero or several
        // departments, the permission check receives a null set and the transaction gets no
        // department.
        Collection<? extends DepartmentEntity> departments = document.getDepartments();
        DepartmentEntity department = (departments.size() == 1) ? departments.iterator().next() : null;
        // Центральный счет определяется по типу документа и поставщику
        Account centralAccount = Objects.requireNonNull(getRevenueDebitAccountFor(document.getType(), document.getSupplier()));

        // The department set and both accounts are passed to the responsibility and permission
        // check for CAN_ACCESS_INVOICE_PAYMENT before any transaction is built.
        HashSet<DepartmentEntity> departmentEntities = (department != null) ? Sets.newHashSet(department) : null;

        // проверка доступа
        PermissionHelper.checkResponsibilityAndPermissions(
                Sets.newHashSet(Permission.CAN_ACCESS_INVOICE_PAYMENT),
                departmentEntities,
                Sets.newHashSet(centralAccount, account));

                /*
                 Со стороны контрагента транзакция только в случае, если в качестве счета выбран счет предоплат.
                 Это происходит, когда предоплата была сделана со счета Подотчетные суммы. Если предоплата
                 произведена со счета Касса, то транзакция со стороны контрагента не нужна.
                 */
        var advancePaymentAccount = CafeSetup.getCafe().getAccounts().getSuppliersAdvancePaymentAccount();
        // The central account is the first part and carries the supplier. The given account is the
        // second part and gets the supplier only when it is the suppliers' advance-payment
        // account. For example, paying from the cash account leaves the second part without a
        // counteragent. The document number and department are copied onto the transaction.
        var transactionSettings =
                new TransactionSettings(paidDate, paymentTransactionType,
                        new AccountingTransactionPart(centralAccount, document.getSupplier()),
                        new AccountingTransactionPart(account, advancePaymentAccount.equals(account) ? document.getSupplier() : null),
                        sum)
                        .cashFlowCategory(cashFlowCategory)
                        .num(document.getDocumentNumber())
                        .department(department);
        return new AccountingTransaction(transactionSettings, document);
    }

    /**
     * Создает входящую оплату (погашение обязательств Поставщика перед Заведением).
     *
     * @param invoiceDocument документ, в рамках которого создается входящая оплата. Используется для определения
     *     поставщика.
     * @param cashFlowCategory Статья ДДС, по которой учитывается оплата в ОДДС.
     * @param paidSum сумма оплаты.
     * @param account Счет получения средств со стороны Счета Заведения, например Касса.
     * @param paidDate дата оплаты.
     * @param paymentTransactionType тип транзакции. Для ручных оплат нужно
     *        передавать {@link AbstractInvoiceDocument#getManualPaymentTransactionsTypeStrict()}.
     * @return Транзакция входящей оплаты.
     */
    public static AccountingTransaction createIncomingPayment(AbstractInvoiceDocument<?> invoiceDocument,
                                                              @Nullable CashFlowCategory cashFlowCategory,
                                                              BigDecimal paidSum,
                                                              Account account,
                                                              Date paidDate,
                                                              TransactionType paymentTransactionType) {
        /*
         Со стороны контрагента транзакция только в случае, если в качестве счета выбран счет предоплат.
         Это происходит, когда предоплата была сделана со счета Подотчетные суммы. Если предоплата
         произведена со счета Касса, то транзакция со стороны контрагента не нужна.
         */
        var advancePaymentAccount = CafeSetup.getCafe().getAccounts().getSuppliersAdvancePaymentAccount();
        var supplier = invoiceDocument.getSupplier();
        // The sides are the mirror of the outgoing payment: the given account comes first, and the
        // suppliers account with the supplier comes second. Unlike createOutgoingPayment, the
        // second account does not depend on the document type, and no permission check or document
        // number is applied here.
        var transactionSettings = new TransactionSettings(
                paidDate,
                paymentTransactionType,
                new AccountingTransactionPart(account, advancePaymentAccount.equals(account) ? supplier : null),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), supplier),
                paidSum)
                .cashFlowCategory(cashFlowCategory);

        Collection<? extends DepartmentEntity> departments = invoiceDocument.getDepartments();
        // As in createOutgoingPayment, a department is set only when the document has exactly one.
        if (departments.size() == 1)
            transactionSettings.department(departments.iterator().next());

        return new AccountingTransaction(transactionSettings, invoiceDocument);
    }

    /**
     * Переформирует указанные документы.
     *
     * Требует наличия EntityManager в Context!
     *
     * @param documentIds ids документов к переобработке.
     * @param partialReprocessingAllowed true, если переобрабатывается глубокая копия документа, false, если
     * переобрабатывается сам документ.
     */
    @Transactional
    public static Collection<ProcessableDocument<?>> reprocessDocumentsByIds(
            @Nullable Collection<Guid> documentIds, boolean partialReprocessingAllowed) {
        // One timestamp is taken before the loop, so every document reprocessed in this call is
        // processed with the same date.
        Date reprocessDate = new Date();

        return processDocumentsByIds(documentIds, documentOld -> {
            // Only processed documents are reprocessed. Any other document is returned unchanged
            // but still appears in the result collection.
            if (documentOld.getStatus() == DocumentStatus.PROCESSED) {
                LOG.info("Reprocessing document: " + documentOld);
                // With partialReprocessingAllowed, a deep clone is processed and the loaded entity
                // object is left as it was; otherwise the loaded entity itself is modified and
                // saved.
                ProcessableDocument<?> documentNew = partialReprocessingAllowed ?
                        (ProcessableDocument<?>) XMLConverter.INSTANCE.deepClone(documentOld, false) :
                        documentOld;
                // The revision is bumped on the object that will be saved, which is the clone when
                // one was made.
                documentNew.bumpRevision();
                // Appends a single space to the comment, treating null as empty. For example, null
                // becomes " " and "abc" becomes "abc ", so repeated reprocessing keeps adding
                // spaces.
                documentNew.setComment(MoreObjects.firstNonNull(documentOld.getComment(), "") + " ");
                // Saves and processes the document with a null first argument and the shared
                // reprocessing date.
                documentNew.saveAndProcess(null, reprocessDate);
                return documentNew;
            } else {
                LOG.warn.format("Will not reprocess not processed document: %s", documentOld);
                return documentOld;
            }
        });
    }

    /**
     * Выбирает документы по Id и выполняет для каждого указанную операцию (если документ не раньше начала
     * периода и период не закрыт для его подразделений).
     *
     * <br/><br/>
     *
     * <b>Требует наличия EntityManager в Context!</b>
     *
     */
    @Transactional
    public static <TResult> Collection<TResult> processDocumentsByIds(
            @Nullable Collection<Guid> documentIds,
            Function<ProcessableDocument<?>, TResult> function) {

        // The entity manager is fetched once and used for every lookup and period check in the
        // loop below.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // The context assertion runs before the empty-input check, so even a call with no ids must
        // be made inside the executor context.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        if (documentIds == null || documentIds.isEmpty()) {
            LOG.info("No documents to reprocess");
            return new ArrayList<>();
        }

        Collection<TResult> result = new ArrayList<>();

        // All documents are handled inside a single StoreSessionTemplate execution. Results are
        // added in the order of the ids, and skipped ids add nothing, so the result can be shorter
        // than the input.
        StoreSessionTemplate.create().exec(() -> {
            for (Guid documentId : documentIds) {
                @SuppressWarnings("unchecked")
                ProcessableDocument<?> documentOld = em.get(
                        ProcessableDocument.class,
                        documentId);

                // An id that does not resolve to a document is logged and skipped rather than
                // treated as an error.
                if (documentOld == null) {
                    LOG.warn.format("Document to process not found (is it before period start?): %s", documentId);
                    continue;
                }

                if (documentOld.getDepartments() == null) {
                    LOG.warn.format("Document with null departments ignored: %s", documentOld);
                    continue;
                }

                // Documents dated before the entity manager's period start are skipped, and that
                // start date is printed in the log.
                if (documentOld.getDateIncoming().before(em.getPeriodStartDate())) {
                    LOG.warn.format("Document is before user period start %tF %<tT, ignored: %s",
                            em.getPeriodStartDate(),
                            documentOld);
                    continue;
                }

                // A document is skipped if any of its departments has a closed period covering its
                // incoming date. anyMatch stops at the first such department, so only that
                // department is logged.
                if (documentOld.getDepartments().stream().anyMatch(d -> {
                    boolean inClosedPeriod = d.isDateInClosedPeriod(documentOld.getDateIncoming());
                    if (inClosedPeriod) {
                        LOG.warn.format("Period has been closed %tF %<tT for department %s, document ignored: %s",
                                d.getPeriodCloseDate(),
                                d,
                                documentOld);
                    }
                    return inClosedPeriod;
                })) {
                    continue;
                }

                // The function result is collected as returned, including null if the function
                // returns null.
                result.add(function.apply(documentOld));
            }
        });
        return result;
    }

    /**
     * Вычисляет дату платежа по входящей накладной.
     *
     * @param documentDate дата накладной
     * @param supplier поставщик
     * @return дата платежа
     */
    @Nullable
    public static Date getPaymentDate(@NotNull Date documentDate, @NotNull User supplier) {
        // A supplier with no payment delay yields no payment date at all.
        if (supplier.getPaymentDelay() == null) {
            return null;
        }

        // Adds the delay in days to the document date. If the supplier has a payment weekday, the
        // date then moves forward one day at a time until WeekDays.getBy matches it. For example,
        // a document on the 1st with a delay of 10 starts at the 11th and stays there only if the
        // 11th is already the payment weekday.
        LocalDate paymentDate = DateUtils.toLocalDate(documentDate).plusDays(supplier.getPaymentDelay());
        if (supplier.getPaymentWeekday() != null) {
            while (WeekDays.getBy(paymentDate) != supplier.getPaymentWeekday()) {
                paymentDate = paymentDate.plusDays(1);
            }
        }
        return DateUtils.toDate(paymentDate);
    }
}
