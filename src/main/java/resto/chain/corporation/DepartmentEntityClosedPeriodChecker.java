/*
 * Checks whether a department may move its period close date forward, gathers every reason it may
 * not, and fails with one combined message. The public entry point first raises the previous close
 * date to at least the global period start. It then runs private checks in a fixed order: the new
 * date against the client period start, negative stock balances in the department's stores,
 * documents in the newly closed range, and cash sessions still open before the new date. All
 * checks add to one shared SimpleValidationInfo. The only state the class keeps is the department
 * it was built for.
 */
package resto.chain.corporation;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.documents.DocumentsValidator;
import resto.back.reports.StoreProductPair;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

public class DepartmentEntityClosedPeriodChecker {

    // ресторан для которого проверяется дата блокировки
    @NotNull
    private final DepartmentEntity departmentEntity;

    public DepartmentEntityClosedPeriodChecker(@NotNull DepartmentEntity departmentEntity) {
        this.departmentEntity = departmentEntity;
    }

    /**
     * Валидация даты блокировки периода.
     * Дата блокировки определяется как дата следующего за ней периода
     */
    public void assertValidPeriodCloseDate(@Nullable Date newCloseDate) {
        // A null new date means no period is being closed, so nothing is checked and no error is
        // raised.
        if (newCloseDate == null) {
            return;
        }
        Date oldCloseDate = departmentEntity.getPeriodCloseDate();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Date periodStartDate = entityManager.getPeriodStartDate();
        // Null-first ordering treats a missing date as the smallest, so the later of the
        // department's own close date and the period start wins. If the department has no close
        // date, the period start is used, and the result is null only when both are null. This
        // lower bound becomes the start of the range the documents check covers.
        oldCloseDate = Ordering.natural().nullsFirst().max(oldCloseDate, periodStartDate);

        SimpleValidationInfo validationInfo = validatePeriodCloseDate(oldCloseDate, newCloseDate);
        // The close date marks the first day of the next open period, so the date shown to the
        // user is one day earlier: a new close date on the 1st of a month is reported as the last
        // day of the previous month.
        Date uiPeriodCloseDate = DateUtils.toDate(DateUtils.toLocalDate(newCloseDate).minusDays(1L));
        String header = LocalizationUtil.getMessage(
                RestoServerErrors.DepartmentEntityClosedPeriodCheckerValidationHeader,
                DateUtils.DATE_FORMAT.format(uiPeriodCloseDate), departmentEntity.getName());
        // The header is attached after all checks have run, so it frames every collected error,
        // including the early client-start error.
        validationInfo.setErrorsHeader(header);
        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    @NotNull
    private SimpleValidationInfo validatePeriodCloseDate(
            @Nullable Date oldCloseDate, @NotNull Date newCloseDate) {
        final SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Date clientPeriodStartDate = entityManager.getClientPeriodStartDate();
        final Date uiPeriodCloseDate = DateUtils.toDate(DateUtils.toLocalDate(newCloseDate).minusDays(1));
        // This check is decisive: if the displayed close date falls before the client period
        // start, only this error is returned and the balance, document and session checks are
        // skipped.
        if (DateUtils.isBefore(uiPeriodCloseDate, clientPeriodStartDate)) {
            String error = LocalizationUtil.getMessage(
                    RestoServerErrors.BlockingDateLessThanPeriodStartDate,
                    DateUtils.DATE_FORMAT.format(clientPeriodStartDate));
            validationInfo.error(error);
            return validationInfo;
        }
        // The remaining checks run one after another and each adds its own errors, so a single
        // call can report bad balances, documents and sessions together.
        validateNegativeAmounts(validationInfo, newCloseDate);
        DocumentsValidator documentsValidator = new DocumentsValidator(departmentEntity,
                RestoServiceLocator.get(DocumentsDao.class),
                RestoServiceLocator.get(RestoProperties.class).isAccountingOnlyInChain());
        // Documents are checked across the range from the raised old close date up to the new one.
        documentsValidator.validateClosedDocuments(validationInfo, oldCloseDate, newCloseDate);
        validateClosedSessions(validationInfo, newCloseDate);
        return validationInfo;
    }

    private void validateClosedSessions(@NotNull SimpleValidationInfo validationInfo, @NotNull Date closeDate) {
        CloseSessionEventsDao sessionsDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        // Sessions before the close date are fetched for all departments and narrowed here. A
        // session with no department counts for every department; otherwise its department id must
        // match. Collecting into a set drops entries that compare equal.
        Collection<? extends CloseSessionEvent> sessions = sessionsDao.searchOpenRange(IntervalCriteria.lessThan(closeDate))
                .stream()
                .filter(session -> session.getDepartment() == null || session.getDepartment().getId().equals(departmentEntity.getId()))
                .collect(Collectors.toSet());

        // With no matching sessions, nothing is added, not even the header.
        if(sessions.isEmpty()) {
            return;
        }

        // Each open session becomes one line with its session number, and all of them go under one
        // shared open-session header.
        Collection<String> openSessions = Collections2.transform(sessions, session -> session == null? "":
                String.format(LocalizationUtil.getMessage(RestoServerResources.DepartmentEntityClosedPeriodChecker_Change),
                        session.getSessionNumber()));
        validationInfo.tryAddErrors(openSessions, LocalizationUtil.getMessage(RestoServerErrors.FoundOpenCashChange));
    }

    private void validateNegativeAmounts(@NotNull SimpleValidationInfo validationInfo, @NotNull Date closeDate) {
        final Collection<String> negativeAmounts = Lists.newArrayList();
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // ремаинсы
        final AmountMap<StoreProductPair, BigDecimal> productAmount = transactionsDao.getTotalDetailedAmount(closeDate);
        // Balances come per store and product pair as of the close date. Pairs whose store belongs
        // to another department, or to none, are skipped because the comparison starts from this
        // department.
        for (Map.Entry<StoreProductPair, BigDecimal> entry : productAmount.getAmounts().entrySet()) {
            final Store store = entry.getKey().getStore();
            if (!departmentEntity.equals(store.getDepartment())) {
                continue;
            }

            final BigDecimal amount = entry.getValue();
            // Only non-null, strictly negative amounts are reported; a zero balance passes.
            if (DecimalUtils.isNotNullAndNegative(amount)) {
                final Product product = entry.getKey().getProduct();
                final String message = LocalizationUtil.getMessage(
                        RestoServerResources.WarehouseProductResidue,
                        store.getName(),
                        product.getName(),
                        DecimalUtils.formatAmount(amount));
                negativeAmounts.add(message);
            }
        }

        // Unlike the outer header, this one shows the close date itself with its time, not the day
        // before.
        final String header = String.format(
                LocalizationUtil.getMessage(RestoServerErrors.FoundNegativeBalances),
                DateUtils.DATETIME_FORMAT.format(closeDate));
        // The list may be empty here, so whether an empty list adds anything depends on
        // tryAddErrors.
        validationInfo.tryAddErrors(negativeAmounts, header);
    }
}
