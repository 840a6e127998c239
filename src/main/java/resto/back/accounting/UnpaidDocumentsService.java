/*
 * Computes, per document in a date range, the balance it leaves on chosen ledger accounts, and
 * records payments against documents. Report methods select document ids by class and date.
 * getTransactionSumsForGivenIds totals AccountingTransaction rows into a pair of maps: id to
 * balance and id to latest transaction date. addAll merges such pairs across accounts and classes,
 * and returns are folded into the balance of the document they refer to.
 * getDocumentsForSumsWithFiltering then loads the documents and filters them by department.
 * Payment methods create, number and save one transaction per item, notify the document and fire a
 * paid event.
 */
package resto.back.accounting;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;

import resto.DisplayableException;
import resto.back.documents.DocumentType;
import resto.back.store.AbstractAssemblyWriteoffOutgoingDocument;
import resto.back.store.AbstractIncomingDocument;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractSalesDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.InvoicePaymentItem;
import resto.back.store.OutgoingDocumentPaymentItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.services.IncomingService;
import resto.back.store.services.OutgoingService;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.db.hibernate.TypedProjection;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.collect.MapsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для работы с неоплаченными документами
 */
@RemoteService(name = "UnpaidDocuments")
public class UnpaidDocumentsService {
    /**
     * Used only to report, at debug level, payment items whose document has no supplier.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Private constructor: every member is static, so no instance is ever needed.
     */
    private UnpaidDocumentsService() {
    }


    /**
     * Загрузить счета-фактуры, по которым не произведена полная оплата.
     * Берутся только те счета-фактуры, которые попали в указанный интервал отчета по договорам.
     * При взаимозачете, маппится сумма выданного возврата на соответствующую пришедшую накладную
     * @param dateFrom начало периода, за который берутся неоплаченные документы
     * @param dateTo конец периода, за который берутся неоплаченные документы
     * @param user поставщик
     * @param departmentsSet выбранные подразделения, по которым происходит фильтрация
     * @return счета-фактуры с задолженностью
     */
    @Op
    @UsesDB
    public static Map<AbstractInvoiceDocument, DocumentPaymentInfo> getUnpaidInvoicesByDepartments(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                                   @Arg("dateTo") @NotNull Date dateTo,
                                                                                                   @Arg("user") @Nullable User user,
                                                                                                   @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
                                                                                                   @Arg("useDueDate") boolean useDueDate) {
        // The same interval feeds both the document criterion below and the return lookups, and
        // the return lookups always filter by incoming date even when useDueDate is set.
        IntervalCriteria<Date> bizDays = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        // The chart of accounts is read once and supplies the suppliers account for invoices,
        // services and returns alike.
        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();

        // With useDueDate the invoices and services are chosen by due date, otherwise by incoming
        // date; the choice never affects which returns are applied.
        Criterion bizDaysCriterion = (useDueDate ? AbstractIncomingDocument.DUE_DATE : AbstractInvoiceDocument.DATE_INCOMING).satisfies(bizDays);

        //Создаем сумму и границу для каждой счет фактуры, полученной от поставщика
        //(Для пришедших накладных)
        //Начальная сумма и граница - 0
        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData = Pair.create(Maps.<Guid, BigDecimal>newHashMap(), Maps.<Guid, Date>newHashMap());
        // Each addAll adds balances and keeps the later date, so a document found in several
        // results ends with one combined entry; merging into two empty maps first simply takes
        // over the first result.
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, user, IncomingInvoice.class, accounts.getSuppliersAccount()));

        //Начальная сумма и граница для каждой неоплаченной транзакции по созданным пришедшим услугам
        //(Для пришедших услуг)
        allData = addAll(allData, getDocumentTransactionSumsFor(bizDaysCriterion, user, IncomingService.class, accounts.getSuppliersAccount()));


        //Возвраты
        final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> returnedData = getDocumentTransactionSumsFor(bizDays, user, ReturnedInvoice.class, accounts.getSuppliersAccount());
        // Returns are summed on the suppliers account and then keyed by the invoice they
        // reference; a return whose invoice has no balance entry here is ignored.
        final Map<Guid, Guid> returnsMapping = getReturnMapping(ReturnedInvoice.class, ReturnedInvoice.INCOMING_INVOICE_ID, bizDays);
        // Several returns may point to the same invoice and are added one after another. Example:
        // returns of -100 and -50 against an invoice balance of 1000 give 900 and then 850.
        for (Map.Entry<Guid, BigDecimal> returnEntry : returnedData.getFirstStrict().entrySet()) {
            final Guid invoiceId = returnsMapping.get(returnEntry.getKey());
            final BigDecimal sum = allData.getFirstStrict().get(invoiceId);
            //Суммируем - если возврат наложен на положительно оплаченную сумму
            if (DecimalUtils.isNotNullAndPositive(sum)) {
                // Worked example: an invoice balance of 1000 with a return total of -300 becomes
                // 700, while a balance of 0 or -50 stays as it is and the return is dropped.
                allData.getFirstStrict().put(invoiceId, sum.add(returnEntry.getValue()));
            }
            //С границами возврата не работаем
        }

        // Balances are not filtered by value, so a document in the period whose balance is zero is
        // still returned, with zero.
        return getDocumentsForSumsWithFiltering(departmentsSet, allData, AbstractInvoiceDocument.class);
    }

    /**
     * Получить неоплаченную сумму по документу
     * @param user Пользователь, для которого создаем отчет
     * @param documentId ид документа
     * @param type тип документа
     * @return неоплаченная сумма и дата последней транзакции
     */
    @Op
    @UsesDB
    public static DocumentPaymentInfo getUnpaidSumForAGivenInvoice(@Arg("user") User user,
                                                                   @Arg("documentId") Guid documentId,
                                                                   @Arg("docmentType") DocumentType type) {
        // Only INCOMING_SERVICE takes the suppliers-account path with the user filter; every other
        // type is treated as outgoing and summed over three accounts for all counteragents,
        // ignoring user.
        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> pair = (type == DocumentType.INCOMING_SERVICE) ?
                getTransactionSumsForIncomingDocument(user, documentId) : getTransactionSumsForOutgoingDocument(documentId);
        // A document with no transactions on the examined accounts has no entry, so the balance
        // goes through guardNulls and the date may be null.
        BigDecimal sumToPay = DecimalUtils.guardNulls(pair.getFirstStrict().get(documentId));
        Date lastTransactionDate = pair.getSecondStrict().get(documentId);
        return new DocumentPaymentInfo(sumToPay, lastTransactionDate);
    }

    /**
     * Sums the single document on the suppliers account, counting only transactions whose
     * counteragent is the given user when user is not null.
     */
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getTransactionSumsForIncomingDocument(User user, Guid documentId) {
        return getTransactionSumsForGivenIds(user, CafeSetup.getCafe().getAccounts().getSuppliersAccount(), Collections.singletonList(documentId));
    }

    /**
     * Получить суммы транзакций для исходящего документа
     * Для исходящих документов одновременно может действовать несколько счетов
     * @param documentId ид документа
     * @return Pair<Map<id документа, сумма>, Map<id документа, дата последней транзакции>>
     */
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getTransactionSumsForOutgoingDocument(Guid documentId) {
        // The three accounts are the ones used for outgoing invoices in
        // getUnpaidOutgoingDocuments; user is passed as null, so transactions of every
        // counteragent count.
        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();

        //Начальная сумма и граница для каждого документа
        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData = Pair.create(Maps.<Guid, BigDecimal>newHashMap(), Maps.<Guid, Date>newHashMap());
        //Обязательства перед сотрудниками
        allData = addAll(allData,
                getTransactionSumsForGivenIds(null, accounts.getEmployeeCurrentLiabilities(), Collections.singletonList(documentId)));

        //Депозиты клиентов
        allData = addAll(allData,
                getTransactionSumsForGivenIds(null, accounts.getClientDeposits(), Collections.singletonList(documentId)));

        //Счета поставщиков
        allData = addAll(allData,
                getTransactionSumsForGivenIds(null, accounts.getSuppliersAccount(), Collections.singletonList(documentId)));

        // Employee liabilities contribute a zero balance but still a date, so the returned date
        // can come from that account even though its balance does not.
        return allData;
    }

    /**
     * Создает мапу, содержащую соответсвие (id Возврата) → (id счет фактуры)
     * Берутся только возвраты, попавшие в интервал дат
     * @param documentClass тип документа возврата
     * @param referencedDocumentProperty Поле, содержащее ссылку на первичный документ
     * @param bizDaysCriteria Интервал дат
     */
    private static Map<Guid, Guid> getReturnMapping(Class<?> documentClass, Property<Guid> referencedDocumentProperty,
                                                    IntervalCriteria<Date> bizDaysCriteria) {
        // Returns are limited to those with an incoming date inside the interval; the referenced
        // invoice may lie outside it, in which case the caller finds no balance to adjust.
        final Criteria criteria = HibernateSession.get().createCriteria(documentClass).add(AbstractInvoiceDocument.DATE_INCOMING.satisfies(bizDaysCriteria));

        final TypedProjection<Guid> idProj = Entity.ID.typedValue();
        final TypedProjection<Guid> invoiceIdProj = referencedDocumentProperty.typedValue();

        final ProjectionBuilder projectionBuilder = new ProjectionBuilder().appendAll(idProj, invoiceIdProj);

        final List<CriteriaResult> criteriaResults = projectionBuilder.buildAndList(criteria);

        // Each row is one return with the id it references; the map is keyed by return id, so many
        // returns may share one target.
        final Map<Guid, Guid> mapping = Maps.newHashMap();
        for (CriteriaResult row : criteriaResults)
            mapping.put(row.get(idProj), row.get(invoiceIdProj));

        return mapping;
    }

    /**
     * Получить неоплаченные исходящие документы
     *
     * @param dateFrom      начало периода
     * @param dateTo        конец периода
     * @param counteragent  контрагент, для которого формируется отчет
     * @param departmentsSet выбранные подразделения, по которым происходит фильтрация
     */
    @Op
    @UsesDB
    public static Map<AbstractInvoiceDocument, DocumentPaymentInfo> getUnpaidOutgoingDocuments(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                             @Arg("dateTo") @NotNull Date dateTo,
                                                                             @Arg("counteragent") @Nullable User counteragent,
                                                                             @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
                                                                             @Arg("useDueDate") boolean useDueDate) {

        // bizDays alone is used for the return lookups below, so returns are always matched by
        // incoming date.
        IntervalCriteria<Date> bizDays = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();

        // This criterion is shared by all seven queries below, so every outgoing invoice, service
        // and sales document is selected by the same date field.
        Criterion bizDaysCriterion = (useDueDate ? AbstractIncomingDocument.DUE_DATE : AbstractInvoiceDocument.DATE_INCOMING).satisfies(bizDays);

        //Начальная сумма и граница для каждого документа
        Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData = Pair.create(Maps.<Guid, BigDecimal>newHashMap(), Maps.<Guid, Date>newHashMap());
        //Обязательства перед сотрудниками
        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingInvoice.class, accounts.getEmployeeCurrentLiabilities()));

        //Депозиты клиентов
        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingInvoice.class, accounts.getClientDeposits()));
        //Счета поставщиков
        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingInvoice.class, accounts.getSuppliersAccount()));

        // Outgoing services are summed over the same three accounts as outgoing invoices; a
        // document with transactions on several accounts gets the sum of its balances there.
        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingService.class, accounts.getEmployeeCurrentLiabilities()));

        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingService.class, accounts.getClientDeposits()));

        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, OutgoingService.class, accounts.getSuppliersAccount()));

        //Документы продаж
        allData = addAll(allData,
                getDocumentTransactionSumsFor(bizDaysCriterion, counteragent, SalesDocument.class, accounts.getRevenueIncoming()));


        //Если неоплаченных документов нет - возвращаем пустую мапу
        if (allData.getFirstStrict().isEmpty()) {
            // Returning early skips the return lookups and the document loading; the empty map is
            // immutable, unlike the hash map returned otherwise.
            return Collections.emptyMap();
        }

        //Возвраты
        final Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> returnedData = getDocumentTransactionSumsFor(bizDays, counteragent, IncomingReturnedInvoice.class, accounts.getSuppliersAccount());
        // Here the returns are incoming returns linked through OUTGOING_INVOICE_ID and summed on
        // the suppliers account, selected by incoming date only.
        final Map<Guid, Guid> returnsMapping = getReturnMapping(IncomingReturnedInvoice.class, IncomingReturnedInvoice.OUTGOING_INVOICE_ID, bizDays);
        for (Map.Entry<Guid, BigDecimal> returnEntry : returnedData.getFirstStrict().entrySet()) {
            final Guid invoiceId = returnsMapping.get(returnEntry.getKey());
            final BigDecimal sum = allData.getFirstStrict().get(invoiceId);
            //Суммируем - если возврат наложен на пассив
            if (DecimalUtils.isNotNullAndNegative(sum)) {
                // Worked example: a balance of -800 with a return total of 200 becomes -600; a
                // balance of 0 or 500 keeps its value.
                allData.getFirstStrict().put(invoiceId, sum.add(returnEntry.getValue()));
            }
            //С границами возврата не работаем
        }

        // Ids from every outgoing class are loaded together as AbstractInvoiceDocument, as in the
        // incoming report.
        return getDocumentsForSumsWithFiltering(departmentsSet, allData, AbstractInvoiceDocument.class);
    }

    /**
     *
     * @param bizDaysCriteria Ограничивающий интервал дат
     * @param user Поставщик
     * @param documentClass Класс документов, для которых полученная мапа содержит {документ -> сумма транзакций}
     * @param centralAccount Счет, транзакции на который нас интересуют (Пример: Счета поставщика)
     * @return Pair: (документ -> сумма транзакций, документ -> дата последней транзакции)
     */
    private static <T extends AbstractInvoiceDocument<?>> Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getDocumentTransactionSumsFor(
            IntervalCriteria<Date> bizDaysCriteria, @Nullable User user, Class<T> documentClass, Account centralAccount) {
        // This overload always selects by incoming date; in this class it serves only the return
        // lookups, where useDueDate is never applied.
        final Criterion bizDaysCriterion = AbstractInvoiceDocument.DATE_INCOMING.satisfies(bizDaysCriteria);
        return getDocumentTransactionSumsFor(bizDaysCriterion, user, documentClass, centralAccount);
    }

    /**
     * Данный метод нужен, так как в некоторых случаях нужно искать транзакции по период создания документа (dateIncoming), а в некоторых случаях - по периоду, на который этот документ "повис" - период оплаты (dueDate)
     * @param bizDaysCriterion Критерий для поиска документов на нужные даты
     * @param user Поставщик
     * @param documentClass Класс документов, для которых полученная мапа содержит {документ -> сумма транзакций}
     * @param centralAccount Счет, транзакции на который нас интересуют (Пример: Счета поставщика)
     * @return Pair: (документ -> сумма транзакций, документ -> дата последней транзакции)
     */
    private static <T extends AbstractInvoiceDocument<?>> Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getDocumentTransactionSumsFor(
            Criterion bizDaysCriterion,  @Nullable User user, Class<T> documentClass, Account centralAccount) {
        // The criterion is added as given, so the caller decides whether incoming or due dates
        // bound the selection.
        Criteria criteria = HibernateSession.get().createCriteria(documentClass).add(bizDaysCriterion);

        // For sales-document classes, documents flagged automatic are excluded; a null flag counts
        // as not automatic, so such documents stay.
        if (AbstractSalesDocument.class.isAssignableFrom(documentClass)) {
            criteria.add(HibernateUtil.or(
                    AbstractAssemblyWriteoffOutgoingDocument.IS_AUTOMATIC.isNull(),
                    AbstractAssemblyWriteoffOutgoingDocument.IS_AUTOMATIC.isEqualTo(false)
            ));
        }

        // Only ids are projected, so no document entities are loaded here; the documents are
        // loaded later, once for all ids.
        final List<CriteriaResult> criteriaResults = new ProjectionBuilder().append(AbstractInvoiceDocument.ID.typedValue()).buildAndList(criteria);
        List<Guid> documentIds = Lists.newArrayListWithExpectedSize(criteriaResults.size());
        for (CriteriaResult criteriaResult : criteriaResults) {
            documentIds.add(criteriaResult.get(AbstractInvoiceDocument.ID.typedValue()));
        }
        // The user filter applies to transactions, not documents: a document with no transaction
        // for that counteragent on the account gets no entry at all.
        return getTransactionSumsForGivenIds(user, centralAccount, documentIds);
    }

    /**
     *
     * @param user Поставщик
     * @param centralAccount Счет, транзакции на который нас интересуют (Пример: Счета поставщика)
     * @param documentIds Идентификаторы документов
     * @return Pair: (документ -> сумма транзакций, документ -> дата последней транзакции)
     */
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> getTransactionSumsForGivenIds(
            @Nullable User user, Account centralAccount, List<Guid> documentIds) {

        // FROM collects transactions whose source account is centralAccount and TO those whose
        // destination is it; the balance is the FROM total minus the TO total. Example: FROM 1000
        // and TO 400 for one document give 600.
        Pair<AmountMap<Guid, BigDecimal>, Map<Guid, Date>> incomingData = getDocumentIdToSum(user, documentIds, AccountingTransaction.FROM, centralAccount);
        Pair<AmountMap<Guid, BigDecimal>, Map<Guid, Date>> outgoingData = getDocumentIdToSum(user, documentIds, AccountingTransaction.TO, centralAccount);

        AmountMap<Guid, BigDecimal> incomingSums = incomingData.getFirstStrict();
        AmountMap<Guid, BigDecimal> outgoingSums = outgoingData.getFirstStrict();
        // The diff is taken before the subtraction and is used only to find documents whose two
        // totals are equal.
        AmountMap.Diff<Guid, BigDecimal> diff = incomingSums.getDifferenceWith(outgoingSums);

        // The copy lets the loops below overwrite entries without touching the AmountMap.
        Map<Guid, BigDecimal> allSums = new LinkedHashMap<>(incomingSums.subtractAll(outgoingSums).getAmounts());
        Map<Guid, Date> allDates = new LinkedHashMap<>(incomingData.getSecondStrict());
        // The date kept is the later of the two sides, e.g. FROM rows last on day 10 and TO rows
        // on day 12 give day 12.
        MapsUtil.mergeAll(allDates, outgoingData.getSecondStrict(), DateUtils::max);

        // Для счета обязательств перед сотрудниками все суммы обнуляются
        if (CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities().equals(centralAccount)) {
            // The whole account is neutralized: its documents stay in the result with their dates
            // but add nothing to a balance when merged with other accounts.
            for (Guid documentId : allSums.keySet()) {
                allSums.put(documentId, BigDecimal.ZERO);
            }
            return Pair.create(allSums, allDates);
        }
        // Документы с равными приходом и расходом считаются оплаченными
        for (Guid documentId : diff.getEqualItems().getKeys()) {
            // Writing BigDecimal.ZERO replaces whatever the subtraction produced, so these entries
            // also pass equals checks against ZERO regardless of scale.
            allSums.put(documentId, BigDecimal.ZERO);
        }
        return Pair.create(allSums, allDates);
    }


    /**
     *
     * @param user Поставщик
     * @param documentIds Документы, транзакции на которые на счет нас интересуют
     * @param part Тип транзакции - Приходящие или уходящие
     * @param centralAccount Рассматриваемый счет.
     * @return AmountMap : Суммарный приход/расход по каждому документу в частности
     */
    @NotNull
    private static Pair<AmountMap<Guid, BigDecimal>, Map<Guid, Date>> getDocumentIdToSum(@Nullable User user, List<Guid> documentIds, final AccountingTransaction.Part part,
                                                                         final Account centralAccount) {
        // split1 receives the id list and a query built for a portion of it, and the rows are
        // gathered into one list; each row is one document with its summed amount and latest date.
        final List<CriteriaResult> criteriaResults = PropertyUtil.<Guid, CriteriaResult>split1(documentIds, documentIdsPart -> {
            final ProjectionBuilder projectionBuilder = new ProjectionBuilder().appendAll(
                    AccountingTransaction.DOCUMENT_ID.typedGroupValue(),
                    AccountingTransaction.SUM.typedSum(),
                    AccountingTransaction.DATE.typedMax());

            // part picks which side's account and counteragent are matched, so the same query
            // serves both the FROM and the TO totals.
            final Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(part.getAccount().isEqualTo(centralAccount))
                    .add(AccountingTransaction.DOCUMENT_ID.isIn(documentIdsPart));
            if (user != null) {
                criteria.add(part.getCounteragent().isEqualTo(user));
            }
            return projectionBuilder.buildAndList(criteria);
        });
        final AmountMap<Guid, BigDecimal> result = AmountMap.newInstance();
        final Map<Guid, Date> maxDates = new HashMap<>();
        for (CriteriaResult criteriaResult : criteriaResults) {
            // A grouped row without a document id fails here with a NullPointerException carrying
            // the message "documentId is null".
            final Guid documentId = Objects.requireNonNull(criteriaResult.get(AccountingTransaction.DOCUMENT_ID.typedGroupValue()), "documentId is null");
            // The projected sum is converted to BigDecimal and passed through guardNulls before it
            // is accumulated into the AmountMap.
            BigDecimal sum = DecimalUtils.guardNulls(DecimalUtils.toBigDecimal(criteriaResult.get(AccountingTransaction.SUM.typedSum())));
            Date maxDate = criteriaResult.get(AccountingTransaction.DATE.typedMax());
            result.add(documentId, sum);
            maxDates.put(documentId, maxDate);
        }
        return Pair.create(result, maxDates);
    }

    /**
     * Загрузить документы и отфильтровать их по подразделению
     */
    private static <T extends AbstractInvoiceDocument<?>> Map<T, DocumentPaymentInfo> getDocumentsForSumsWithFiltering(
            @Nullable Set<DepartmentEntity> departmentsSet, Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> allData, Class<T> documentClass) {
        // Every id in allSums is a candidate; ids whose documents are not instances of
        // documentClass, or no longer exist, are simply absent from the loaded list.
        Map<Guid, BigDecimal> allSums = allData.getFirstStrict();
        Map<Guid, Date> allDates = allData.getSecondStrict();

        Collection<T> documents = PropertyUtil.<Guid, T>split1(allSums.keySet(),
                        (PropertyValues<Guid> entries) -> TypedCriteria.forClass(documentClass)
                        .add(IncomingInvoice.ID.isIn(entries)).list());
        // The result is keyed by the document object itself, so callers merging several results
        // rely on the documents' equality.
        Map<T, DocumentPaymentInfo> result = Maps.newHashMap();
        for (T document : documents) {
            // если не указаны подразделения, или документ из указанных подразделений
            if (departmentsSet == null || CollectionUtils.containsAny(document.getDepartments(), departmentsSet)) {
                result.put(document, new DocumentPaymentInfo(allSums.get(document.getId()), allDates.get(document.getId())));
            }
        }
        return result;
    }

    /**
     * Подмержить две мапы ключ к сумме
     * @param a первая мапа
     * @param b вторая мапа
     * @return ключу   {@code guid} в результируещей мапе соотвествует сумма
     * равная сумме значения {@code guid} в {@code a} и {@code b} (если значение {@code guid} не представлено, подставляется 0)
     */
    @NotNull
    private static Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> addAll(
            @NotNull Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> a, @NotNull Pair<Map<Guid, BigDecimal>, Map<Guid, Date>> b) {
        // Keys from either map survive; amounts on shared keys are added and dates take the later
        // one. Example: a has X with 300 on day 5, b has X with -100 on day 7, giving 200 on day
        // 7.
        Map<Guid, BigDecimal> firstResult = MapsUtil.mergeAll(a.getFirstStrict(), b.getFirstStrict(), BigDecimal::add);
        Map<Guid, Date> secondResult = MapsUtil.mergeAll(a.getSecondStrict(), b.getSecondStrict(), DateUtils::max);
        return Pair.create(firstResult, secondResult);
    }

    /**
     * Проставляем выбранной ранее сущности {@code IncomingInvoice} сумму оплаты
     *
     * @param invoices набор счет фактур и введенного для них оплаты
     * @return созданные транзакции для внесения оплаты
     */
    @Op
    public static List<AccountingTransaction> setPaymentsForInvoices(@Arg("invoices") List<InvoicePaymentItem> invoices,
                                                                     @Arg("isConsolidatedReport") boolean isConsolidatedReport) {
        List<AccountingTransaction> transactions = new ArrayList<>();

        // In consolidated mode a cash order number is shared within each supplier group; otherwise
        // each transaction gets its own.
        if (isConsolidatedReport) {
            // документы группируются по поставщику, в каждой группе один номер кассового ордера
            if (invoices.stream().anyMatch(item -> item.getDocument().getSupplier() == null) && LOG.isDebugEnabled()) {
                LOG.debug("One of documents has no supplier!");
            }
            // Items with no supplier are filtered out and so receive no payment at all in
            // consolidated mode; groupingBy gives the groups in no defined order, so the
            // transaction order across suppliers is unspecified.
            Map<User, List<InvoicePaymentItem>> groupedPayments = invoices.stream()
                    .filter(item -> item.getDocument().getSupplier() != null)
                    .collect(Collectors.groupingBy(payment -> payment.getDocument().getSupplier()));
            for (Map.Entry<User, List<InvoicePaymentItem>> entry : groupedPayments.entrySet()) {
                // Each call starts with no common number, so the first item of every group draws a
                // fresh number and the rest of that group reuse it.
                transactions.addAll(createIncomingPaymentTransactions(entry.getValue(), true));
            }
        } else {
            // каждой транзакции присваивается свой номер кассового ордера
            transactions = createIncomingPaymentTransactions(invoices, false);
        }
        return transactions;
    }

    /**
     * Creates, numbers, saves and applies one payment transaction per item in list order and
     * returns them in that order. Each document type's permission comes from DocumentHelper and is
     * checked at most once per type; a denial throws DisplayableException after earlier items in
     * the list have already been saved and applied.
     */
    @NotNull
    private static List<AccountingTransaction> createIncomingPaymentTransactions(List<InvoicePaymentItem> invoices, boolean oneCashOrderNumberForAllItems) {
        List<AccountingTransaction> transactions = new LinkedList<>();

        // Holds the types whose permission has passed; a failed check throws before its type is
        // added.
        Set<DocumentType> checkedPermission = EnumSet.noneOf(DocumentType.class);
        String commonCashOrderNumber = null;
        for (InvoicePaymentItem item : invoices) {
            AbstractInvoiceDocument<?> invoiceDocument = item.getDocument();

            DocumentType type = invoiceDocument.getType();
            BigDecimal paidSum = item.getSum();
            // The permission is looked up for every item, even when its type was already checked
            // and the check itself is skipped.
            final Permission canAccessInvoicePayment = DocumentHelper.getPermissionByDocumentType(type);

            if (!checkedPermission.contains(type)) {
                if (!TerminalSessionImpl.checkPermission(canAccessInvoicePayment)) {
                    throw DisplayableException.error(RestoServerErrors.IncomingInvoice_payment_permission_denied);
                }
            }

            checkedPermission.add(type);

            // The document's getManualPaymentTransactionsTypeStrict decides the transaction type;
            // the item supplies the sum, source account, date and cash-flow category.
            AccountingTransaction at = DocumentHelper.createIncomingPayment(invoiceDocument,
                    item.getCashFlowCategory(), paidSum, item.getAccountFrom(), item.getDate(), invoiceDocument.getManualPaymentTransactionsTypeStrict());

            // The number is assigned before save, so the stored transaction already carries it.
            commonCashOrderNumber = processTransactionCashOrderNumber(at, commonCashOrderNumber, oneCashOrderNumberForAllItems);
            at.save();

            // The document is told about the payment only after the transaction is saved, and the
            // paid event, with the item's sum, is fired last.
            invoiceDocument.onPayment(at);

            transactions.add(at);

            BackEvents.fireInvoicePaid(invoiceDocument.getId(), paidSum);
        }
        return transactions;
    }

    /**
     * Проставляем выбранной ранее сущности сущности соответсвующую сумму оплаты
     * @param payments набор счет документов и введенного для них оплаты
     * @return созданные транзакции для внесения оплаты
     */
    @Op
    public static List<AccountingTransaction> setPaymentsForOutgoingDocuments(@Arg("payments") List<OutgoingDocumentPaymentItem> payments,
                                                                              @Arg("isConsolidatedReport") boolean isConsolidatedReport) {
        List<AccountingTransaction> transactions = new ArrayList<>();
        if (isConsolidatedReport) {
            // документы группируются по поставщику, в каждой группе один номер кассового ордера
            if (payments.stream().anyMatch(item -> item.getDocument().getSupplier() == null) && LOG.isDebugEnabled()) {
                LOG.debug("One of documents has no supplier!");
            }
            Map<User, List<OutgoingDocumentPaymentItem>> groupedPayments = payments.stream()
                    .filter(item -> item.getDocument().getSupplier() != null)
                    .collect(Collectors.groupingBy(payment -> payment.getDocument().getSupplier()));
            for (Map.Entry<User, List<OutgoingDocumentPaymentItem>> entry : groupedPayments.entrySet()) {
                transactions.addAll(createOutgoingPaymentTransactions(entry.getValue(), true));
            }
        } else {
            // каждой транзакции присваивается свой номер кассового ордера
            transactions = createOutgoingPaymentTransactions(payments, false);
        }
        return transactions;
    }

    /**
     * Same sequence as createIncomingPaymentTransactions, but the permission checked is always
     * CAN_ACCESS_INVOICE_PAYMENT whatever the type, so the per-type set only avoids rechecking a
     * type already seen; here the paid event is fired before the transaction is added to the list.
     */
    @NotNull
    private static List<AccountingTransaction> createOutgoingPaymentTransactions(
            List<OutgoingDocumentPaymentItem> payments, boolean oneCashOrderNumberForAllItems) {
        List<AccountingTransaction> transactions = new LinkedList<>();
        Set<DocumentType> checkedPermission = EnumSet.noneOf(DocumentType.class);
        String commonCashOrderNumber = null;
        for (OutgoingDocumentPaymentItem item : payments) {
            AbstractInvoiceDocument<?> document  = item.getDocument();
            BigDecimal sum = item.getSum();
            DocumentType type = document.getType();
            if (!checkedPermission.contains(type)) {
                if (!TerminalSessionImpl.checkPermission(Permission.CAN_ACCESS_INVOICE_PAYMENT)) {
                    throw DisplayableException.error(RestoServerErrors.IncomingInvoice_payment_permission_denied);
                }
            }
            checkedPermission.add(type);
            AccountingTransaction at = DocumentHelper.createOutgoingPayment(
                    document,
                    item.getCashFlowCategory(),
                    sum, item.getAccountFrom(), item.getDate(), document.getManualPaymentTransactionsTypeStrict());
            commonCashOrderNumber = processTransactionCashOrderNumber(at, commonCashOrderNumber, oneCashOrderNumberForAllItems);
            at.save();
            document.onPayment(at);
            BackEvents.fireInvoicePaid(document.getId(), sum);
            transactions.add(at);
        }
        return transactions;
    }

    /**
     * Shares one cash order number across a run when oneCashOrderNumberForAllItems is set: the
     * first call, with a null common number, asks AccountingService for a new number and returns
     * it, and later calls copy it. Example: three items get N, N, N in shared mode and three
     * separately assigned numbers otherwise.
     */
    @Nullable
    private static String processTransactionCashOrderNumber(AccountingTransaction transaction, @Nullable String commonCashOrderNumber, boolean oneCashOrderNumberForAllItems) {
        if (oneCashOrderNumberForAllItems) {
            if (commonCashOrderNumber == null) {
                AccountingService.assignTransactionCashOrderNumber(transaction);
                commonCashOrderNumber = transaction.getCashOrderNumber();
            } else {
                transaction.setCashOrderNumber(commonCashOrderNumber);
            }
        } else {
            // Without sharing, every transaction draws its own number and commonCashOrderNumber is
            // passed back unchanged, which stays null for the callers shown.
            AccountingService.assignTransactionCashOrderNumber(transaction);
        }
        return commonCashOrderNumber;
    }

    /**
     * Возвращает набор счетов и даты, где были проставлены транзакции для данного документа
     * @param documentId уникальный идентификатор документа
     */
    @Op
    @UsesDB
    public static Map<Account, DateInterval> getPaymentTransactionsFilter(@Arg("documentId") Guid documentId, @Arg("docType") DocumentType docType) {
        // Each account maps to the span of dates on which payment transactions of this document
        // touched it.
        final Map<Account, DateInterval> result = Maps.newHashMap();
        // Rows are grouped by the pair of FROM and TO accounts, so each row is one account pair
        // with its earliest and latest date; only transactions of the document type's payment
        // types count.
        final List<CriteriaResult> criteriaResults = new ProjectionBuilder()
                .append(AccountingTransaction.DATE.typedMin())
                .append(AccountingTransaction.DATE.typedMax())
                .append(AccountingTransaction.FROM.getAccount().typedGroupValue())
                .append(AccountingTransaction.TO.getAccount().typedGroupValue())
                .buildAndList(HibernateSession.get().createCriteria(AccountingTransaction.class)
                        .add(AccountingTransaction.DOCUMENT_ID.isEqualTo(documentId))
                        .add(AccountingTransaction.TYPE.isIn(docType.getPaymentTransactionTypesStrict()))
                );
        for (CriteriaResult criteriaResult : criteriaResults) {
            Date minDate = criteriaResult.get(AccountingTransaction.DATE.typedMin());
            Date maxDate = criteriaResult.get(AccountingTransaction.DATE.typedMax());

            Account accountFrom = criteriaResult.get(AccountingTransaction.FROM.getAccount().typedGroupValue());
            Account accountTo = criteriaResult.get(AccountingTransaction.TO.getAccount().typedGroupValue());

            // Both accounts of the pair get the row's span. Example: rows A→B on days 3–5 and A→C
            // on days 1–4 leave A with 1–5, B with 3–5 and C with 1–4.
            updateAccountIntervalInfo(result, accountFrom, minDate, maxDate);
            updateAccountIntervalInfo(result, accountTo, minDate, maxDate);
        }
        return result;
    }

    /**
     * Widens an account's stored interval to cover minDate through maxDate, creating the interval
     * on first sight. A new DateInterval is stored only when a bound actually moves: a stored 2–6
     * stays for a row of 3–5 and becomes 1–6 for a row of 1–4.
     */
    private static void updateAccountIntervalInfo(Map<Account, DateInterval> intervals, Account account, Date minDate, Date maxDate) {
        DateInterval currentInterval = intervals.get(account);

        if (currentInterval != null) {
            if (currentInterval.getDateFrom().compareTo(minDate) > 0 || currentInterval.getDateTo().compareTo(maxDate) < 0) {
                //Если прозошло расширение временного интервала транзакций по данному счету
                intervals.put(account, new DateInterval(Ordering.natural().min(minDate, currentInterval.getDateFrom()),
                        Ordering.natural().max(maxDate, currentInterval.getDateTo())));
            }
        } else {
            intervals.put(account, new DateInterval(minDate, maxDate));
        }
    }

    /**
     * Получить "Неоплаченные документы" для набора поставщиков
     *
     * @param counterparties Список поставщиков
     * @param dateFrom       начало периода
     * @param dateTo         конец периода
     * @return мапа для пользователя и его неоплаченных документов и сумм
     */
    @Op
    @UsesDB
    public static Map<User, Map<AbstractInvoiceDocument, DocumentPaymentInfo>> getAvailableUnpaidDocuments(
            @Arg("counterparties") Set<User> counterparties, @Arg("departmentsSet") Set<DepartmentEntity> departmentsSet,
            @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo) {

        // Only counterparties with at least one document get an entry; users without documents are
        // left out rather than mapped to an empty map.
        Map<User, Map<AbstractInvoiceDocument, DocumentPaymentInfo>> result = Maps.newHashMap();
        for (User user : counterparties) {
            Map<AbstractInvoiceDocument, DocumentPaymentInfo> documents = Maps.newHashMap();
            // Both reports run with incoming dates (useDueDate false) and this user as
            // counteragent, so every query repeats once per counterparty; departmentsSet passes
            // through, where null keeps all departments and an empty set keeps none.
            documents.putAll(getUnpaidInvoicesByDepartments(dateFrom, dateTo, user, departmentsSet, false));
            // If both reports return the same document key, the outgoing entry overwrites the
            // invoice entry.
            documents.putAll(getUnpaidOutgoingDocuments(dateFrom, dateTo, user, departmentsSet, false));
            if (!documents.isEmpty()) {
                result.put(user, documents);
            }
        }
        return result;
    }

    @Op
    @UsesDB
    public static Map<AbstractInvoiceDocument, DocumentPaymentInfo> getAllUnpaidDocuments(
            @Arg("dateFrom") @NotNull Date dateFrom, @Arg("dateTo") @NotNull Date dateTo,
            @Arg("counterparty") @Nullable User counterparty, @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
            @Arg("useDueDate") boolean useDueDate) {

        // Same merge as getAvailableUnpaidDocuments but for one optional counterparty, with
        // useDueDate passed through; a null counterparty sums the transactions of every
        // counteragent.
        Map<AbstractInvoiceDocument, DocumentPaymentInfo> documents = Maps.newHashMap();
        documents.putAll(getUnpaidInvoicesByDepartments(dateFrom, dateTo, counterparty, departmentsSet, useDueDate));
        documents.putAll(getUnpaidOutgoingDocuments(dateFrom, dateTo, counterparty, departmentsSet, useDueDate));

        return documents;
    }
}
