/*
 * Rebalances the write-off cost of one department's processed sales documents in a date range so
 * that their total lands within delta of a target cost. execute first asks PeriodBalancesChecker
 * to accept the lower bound of the target. It then loads the documents and orders them so that no
 * two share a timestamp. Each document then runs through two separate store update sessions: one
 * turning negative write-off amounts into internal transfers, and one rescaling its cost with a
 * coefficient taken from the cost still left and the sales of the documents not yet handled. The
 * growing costsProcessedDocuments set drives both that coefficient and the final tolerance check.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.InternalTransfer;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.BigDecimalMathStrategy;

public class SalesDocumentsFixer {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Цель - привести себестоимость обрабатываемых актов к этому значению.
     */
    private final BigDecimal targetCost;
    /**
     * Допустимое отклонение достигнутой себестоимости от целевой.
     */
    private final BigDecimal delta;
    /**
     * Only documents linked to exactly this department, and to no other, are processed.
     */
    private final Department department;
    /**
     * Рассматриваемый период. Дата окончания включается в период.
     */
    private final LocalDate dateFrom;
    private final LocalDate dateTo;
    /**
     * Built in the constructor as a half-open interval from the start of dateFrom to the start of
     * the day after dateTo, so the whole of dateTo is covered.
     */
    private final IntervalCriteria<Date> intervalCriteria;
    /**
     * After initDocuments this holds the selected documents sorted by dateIncoming, with times
     * adjusted so that neighbours differ.
     */
    private final List<SalesDocument> allDocuments = Lists.newArrayList();
    /**
     * Documents whose cost has already been adjusted in this run; always a subset of allDocuments.
     */
    private final Set<SalesDocument> costsProcessedDocuments = Sets.newHashSet();

    /**
     * Logged as a separator at the start of every run so that runs can be told apart in the log.
     */
    public static final String DELIMITER =
            "***********************************************";

    /**
     * Arguments are stored without validation; the tolerance window is later built as targetCost
     * minus and plus delta.
     */
    public SalesDocumentsFixer(LocalDate dateFrom, LocalDate dateTo,
                               BigDecimal targetCost,
                               Department department,
                               BigDecimal delta) {
        LOG.info(DELIMITER);
        LOG.info(DateUtils.TIMESTAMP_FORMAT.format(new Date()));

        this.targetCost = targetCost;
        this.department = department;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        // The lower bound is included and the upper excluded. For dateFrom = 1 March and dateTo =
        // 31 March, the interval runs up to 1 April 00:00 exclusive.
        this.intervalCriteria = IntervalCriteria.betweenIncludingLower(
                DateUtils.toDate(dateFrom),
                DateUtils.toDate(dateTo.plusDays(1))
        );
        this.delta = delta;
    }

    /*
        1. Исправляем отрицательные суммы списаний в актах
        2. Проходимся по актам реализации и пересчитываем списания так,
           чтобы привести суммарную себестоимость к целевой
        3. Проверяем, что достигнутая себестоимость за период укладывается в допуск, иначе бросаем исключение
        */
    public void execute() {
        // The check uses the lowest acceptable cost. If it fails, the error is thrown before any
        // document is loaded or changed.
        if (new PeriodBalancesChecker(dateFrom, dateTo, department, targetCost.subtract(delta)).check()) {
            initDocuments();
        } else {
            throw DisplayableException.error(RestoServerErrors.Store_incomes_not_enough);
        }

        LOG.info("----------------------------------------------------------------");

        int transfersCount = 0;
        final StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);

        for (SalesDocument document : allDocuments) {
            //преобразование отрицательных сумм списаний во внутренние перемещения
            storeSessionAccessor.beginUpdate();
            try {
                SalesDocumentNegativeAmountsFix fix = new SalesDocumentNegativeAmountsFix(document, department);
                fix.cleanNegativeAmounts();
                Collection<InternalTransfer> internalTransfers = fix.getInternalTransfers();
                // getInternalTransfers may return null, which counts as zero transfers.
                if (internalTransfers != null) {
                    transfersCount += internalTransfers.size();
                }

                storeSessionAccessor.endUpdate();
            } finally {
                storeSessionAccessor.close();
            }

            //регулировка себестоимости документов
            storeSessionAccessor.beginUpdate();
            try {
                //затраты (план) на оставшиеся документы
                BigDecimal processedCost = getProcessedDocumentsCost();
                BigDecimal costLeft = this.targetCost.subtract(processedCost);
                //сумма после скидок необработанных документов
                BigDecimal sum = getLeftDocumentsSum();
                final BigDecimal foodCost;
                // Example: with target 1000, processed cost 400 and remaining sales 2000, costLeft
                // is 600 and the coefficient is 0.3. If the target is already reached, or no sales
                // remain, the coefficient is zero.
                if (costLeft.signum() > 0 && sum.signum() > 0) {
                    //коэффициент себестоимости для текущего документа
                    foodCost = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(costLeft, sum);
                }
                else {
                    foodCost = BigDecimal.ZERO;
                }

                //регулировка себестоимости документа
                new SalesDocumentCostsFix(document, department, foodCost).adjustDocumentCost();
                // Added only after adjustment, so the next iteration sees this document's achieved
                // cost rather than its planned one.
                costsProcessedDocuments.add(document);

                storeSessionAccessor.endUpdate();
            } finally {
                storeSessionAccessor.close();
            }
        }

        LOG.info(String.format("Обработано актов реализации: %s", allDocuments.size()));
        LOG.info(String.format("Создано внутренних перемещений: %s", transfersCount));

        validateAdjusted();
    }

    /**
     * Both bounds are inclusive. With target 1000 and delta 5, any cost from 995 to 1005 passes,
     * while 994.99 throws UnableToAchievePlannedCost after a warning is logged.
     */
    private void validateAdjusted() {
        BigDecimal cost = getProcessedDocumentsCost();
        BigDecimal minTarget = targetCost.subtract(delta);
        BigDecimal maxTarget = targetCost.add(delta);
        LOG.info("Достигнутая себестоимость за период: " + cost);
        LOG.info(String.format("Плановая себестоимость за период: %s - %s", minTarget, maxTarget));
        if (cost.compareTo(minTarget) < 0 || cost.compareTo(maxTarget) > 0) {
            String message = LocalizationUtil.getMessage(RestoServerErrors.UnableToAchievePlannedCost);
            LOG.warn(message);

            throw new DisplayableException(message);
        }
    }

    @NotNull
    private BigDecimal getDocumentsCost() {
        BigDecimal result = BigDecimal.ZERO;
        for (SalesDocument d : allDocuments) {
            if (!costsProcessedDocuments.contains(d)) {
                result = result.add(getTotalDocumentCost(d));
            }
        }
        return result;
    }

    @NotNull
    private BigDecimal getProcessedDocumentsCost() {
        BigDecimal result = BigDecimal.ZERO;
        for (SalesDocument d : costsProcessedDocuments) {
            result = result.add(getTotalDocumentCost(d));
        }
        return result;
    }

    @NotNull
    private BigDecimal getLeftDocumentsSum() {
        BigDecimal result = BigDecimal.ZERO;
        for (SalesDocument d : allDocuments) {
            if (!costsProcessedDocuments.contains(d)) {
                for (SalesDocumentItem item : d.getItems()) {
                    result = result.add(item.getSumAfterDiscount());
                }
            }
        }
        return result;
    }

    /**
     * Возвращает себестоимость исходя из списаний транзакциями в документе.
     */
    @NotNull
    static BigDecimal getTotalDocumentCost(SalesDocument document) {
        return getDocumentWriteoffCosts(document).sumOfItems();
    }

    /* список списаний в транзакциях документа по товарам */
    @NotNull
    static AmountMap<StoreProductPair, BigDecimal> getDocumentWriteoffCosts(SalesDocument document) {
        AmountMap<StoreProductPair, BigDecimal> result = AmountMap.newInstance();
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        for (AccountingTransaction tr : transactionsDao.getByDocument(document)) {
            if (tr.getType() == TransactionType.SESSION_WRITEOFF && tr.getProductFrom() != null) {
                result.add(tr.getFromPart().getStoreProductPair(), tr.getSum());
            }
        }
        return result;
    }

    private void initDocuments() {
        // Clearing both collections lets a repeated call start from scratch instead of appending
        // duplicates.
        costsProcessedDocuments.clear();
        allDocuments.clear();
        //Выборка проведённых актов реализации подразделения за период.
        allDocuments.addAll(
                Functions.filter(RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(SalesDocument.class, IntervalCriteria.<Date>all()),
                        salesDocument -> {
                            Collection<DepartmentEntity> departments = salesDocument.getDepartments();
                            return salesDocument.getStatus() == DocumentStatus.PROCESSED
                                    && IntervalCriteria.contains(intervalCriteria, salesDocument.getDateIncoming())
                                    && departments.size() == 1
                                    && salesDocument.getDepartments().contains(department);
                        }
                ));

        //FIXME приходится заменять время на минуты назад, с шагом 1, начиная с конца
        // так, чтобы время документа отличалось от времени следующего документа (хронологически следующего за текущим)
        // в целях упорядочевания документов по времени без неоднозначности
        sortWithSameDatesCleaning();
    }

    /**
     * Сортировка документов по дате поступления с очисткой случаев одинаковой даты.
     * Для каждого случая одинаковой даты (предпоследний документ сетки на одну минуту ниже последнего и так далее)
     */
    private void sortWithSameDatesCleaning() {
        boolean sameDatesCleaned = false;
        while (!sameDatesCleaned) {
            sameDatesCleaned = true;
            sortDocuments();
            List<SalesDocument> sameDateDocs = Lists.newArrayList();
            Date dateIncoming = null;
            for (SalesDocument document : allDocuments) {
                // The first document never equals the initial null, so it opens the first group
                // while the pending list is still empty.
                if (!DateUtils.areEqual(document.getDateIncoming(), dateIncoming)) {
                    if (shiftSameDateDocuments(sameDateDocs)) {
                        sameDatesCleaned = false;
                    }
                    sameDateDocs.clear();
                    dateIncoming = document.getDateIncoming();
                }
                sameDateDocs.add(document);
            }
            if (shiftSameDateDocuments(sameDateDocs)) {
                sameDatesCleaned = false;
            }
        }
        // Leaves allDocuments in the final chronological order that execute walks through.
        sortDocuments();
    }

    /**
     * Shifts the earlier documents of one group with the same incoming date and tells whether there were any.
     */
    private boolean shiftSameDateDocuments(List<SalesDocument> sameDateDocs) {
        final StoreSessionAccessor storeSessionAccessor = RestoServiceLocator.get(StoreSessionAccessor.class);
        int size = sameDateDocs.size();
        for (int i = 0; i < size - 1; i++) {
            SalesDocument docForDateFix = sameDateDocs.get(i);
            // Earlier members of a group move back one minute per position, and the
            // last keeps its time. Three documents at 12:00 become 11:58, 11:59 and
            // 12:00.
            LocalDateTime newDateIncoming = DateUtils.toLocalDateTime(docForDateFix.getDateIncoming()).plusMinutes(-(size - 1 - i));
            docForDateFix.setDateIncoming(DateUtils.toDate(newDateIncoming));

            storeSessionAccessor.beginUpdate();
            try {
                // Each shifted document is saved in its own update session with its
                // status and modifying user unchanged, so only the incoming date
                // differs.
                docForDateFix.saveWithStatus(docForDateFix.getStatus(), docForDateFix.getUserModified(), docForDateFix.getDateIncoming());
                storeSessionAccessor.endUpdate();
            } finally {
                storeSessionAccessor.close();
            }
        }
        return size > 1;
    }

    private void sortDocuments() {
        // Compares dateIncoming directly, so every selected document must have a non-null incoming
        // date.
        Collections.sort(allDocuments, (o1, o2) -> o1.getDateIncoming().compareTo(o2.getDateIncoming()));
    }

    static String salesDocumentToString(AbstractDocument<?> doc) {
        return docToString(doc, LocalizationUtil.getEnumName(DocumentType.SALES_DOCUMENT));
    }

    static String internalTransferToString(InternalTransfer doc) {
        return docToString(doc, LocalizationUtil.getEnumName(DocumentType.INTERNAL_TRANSFER));
    }

    /**
     * Produces log text of the form "<localized type name> №<number> (<timestamp>)".
     */
    private static String docToString(AbstractDocument<?> doc, String docName) {
        return String.format(
                "%s №%s (%s)",
                docName,
                doc.getDocumentNumber(),
                DateUtils.TIMESTAMP_FORMAT.format(doc.getDateIncoming())
        );
    }

    /**
     * Rounds with RoundingMode.DOWN, which is toward zero, so a cost is never made larger in
     * magnitude.
     */
    static BigDecimal roundDownAmount(BigDecimal amount) {
        return
                new BigDecimalMathStrategy(
                        3,
                        RoundingMode.DOWN
                ).round(amount);
    }

    /**
     * The UP counterpart of roundDownAmount: rounds away from zero with the same precision
     * argument.
     */
    static BigDecimal roundUpAmount(BigDecimal amount) {
        return
                new BigDecimalMathStrategy(
                        3,
                        RoundingMode.UP
                ).round(amount);
    }
}
