/*
 * Helpers for document API endpoints that turn request values into document data. They parse and
 * correct document dates and check them against the client's open period. They fill an invoice
 * item's price, sum and VAT from whichever of those values the caller supplied, save a document
 * with a fallback number, find an earlier matching document, and turn a from/to string pair into a
 * business-day interval. All methods are static and share only the logger. In
 * fillPriceVatPercentAndSum, price and sum are settled first and VAT is derived last, so the VAT
 * step always sees the final sum.
 */
package resto.api.v1.document;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.api.DisplayableApiException;
import resto.api.util.media.DateParameter;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentValidationResult;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.StoreUtil;
import resto.back.store.TaxCategory;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DateBeforePeriodStartException;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.MathStrategy;

/**
 * Вспомогательные методы для работы с документами в API.
 */
public class DocumentsApiHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    static final DocumentStatus DEFAULT_DOCUMENT_STATUS = DocumentStatus.NEW;

    /**
     * Parsing is delegated entirely to DateParameter.valueOf, so any error for malformed input
     * comes from there.
     */
    public static Date date(String dateStr) {
        return DateParameter.valueOf(dateStr).getDate();
    }

    /**
     * Скорректировать дату документа: если она не указана, взять текущее время;
     * если useDefaultDocumentTime: true, заменить её на дату обработки документа
     * по умолчанию для данного типа документа.
     */
    @NotNull
    public static Date correctDate(@Nullable Date date, @NotNull DocumentType documentType, boolean useDefaultDocumentTime) {
        // A null date falls back to the current time; the debug message is formatted only when
        // debug logging is on.
        if (date == null) {
            date = new Date();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Using current time for document of type %s: %s", documentType, date));
            }
        }
        if (useDefaultDocumentTime) {
            // The possibly-defaulted date is passed as both arguments, and the processing date
            // chosen by DocumentService for this type replaces it.
            return DocumentService.getDocumentProcessingDate(documentType, date, date);
        } else {
            return date;
        }
    }

    /**
     * The client period start is read from EntityManager on every call; only dates that
     * DateUtils.isBefore reports as earlier than it reach assertDate, which gets both dates as
     * checked values and as message arguments.
     */
    public static void checkDocumentDateIsInTheOpenedPeriod(Date documentDate) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Date openPeriodStartDate = em.getClientPeriodStartDate();
        if (DateUtils.isBefore(documentDate, openPeriodStartDate)) {
            DateBeforePeriodStartException.assertDate(
                    "client",
                    openPeriodStartDate,
                    documentDate,
                    null,
                    RestoServerErrors.DateBeforePeriodStart,
                    documentDate, openPeriodStartDate);
        }
    }

    public static void checkDocumentDateIsInTheOpenedPeriod(String dateStr) {
        // The string is parsed first, so a malformed date fails before any period check.
        checkDocumentDateIsInTheOpenedPeriod(DocumentsApiHelper.date(dateStr));
    }

    /**
     * Установить для позиции цену, сумму и НДС на основании переданных параметров.
     */
    public static <TItem extends AbstractInvoiceItem<?>> void fillPriceVatPercentAndSum(
            @NotNull TItem item, @NotNull Product product, @Nullable BigDecimal priceWithoutDiscount,
            @Nullable BigDecimal priceWithoutVat, @Nullable BigDecimal vatPercent, @Nullable BigDecimal vatSum
    ) {
        // Without a price excluding VAT, VAT is taken from the given values and the net price is
        // recomputed from the price the item already holds, so the item must carry its price
        // before this branch.
        if (priceWithoutVat == null) {
            fillVatPercentAndSum(item, product, vatPercent, vatSum);
            item.recomputeAndUpdatePriceWithoutNds();
        } else if (priceWithoutDiscount == null) {
            vatPercent = (vatPercent == null) ? ProductHelper.getVatPercent(product) : vatPercent;
            priceWithoutDiscount = StoreUtil.calculatePriceWithoutDiscount(priceWithoutVat, vatPercent);
            updatePriceWithSum(item, priceWithoutDiscount);
            item.setNdsPercent(vatPercent);
            item.setPriceWithoutNds(priceWithoutVat);
        } else {
            // Both prices given: the net price must equal the gross price converted with the
            // percent under money-strategy equality, otherwise the request is rejected and the
            // expected value is shown rounded.
            vatPercent = (vatPercent == null) ? ProductHelper.getVatPercent(product) : vatPercent;
            BigDecimal calculatedPriceWithoutVat = StoreUtil.calculatePriceWithoutVat(priceWithoutDiscount, vatPercent);
            if (!DecimalUtils.MATH_MONEY_STRATEGY.areEqual(calculatedPriceWithoutVat, priceWithoutVat)) {
                throw new DisplayableApiException(String.format(
                        "Invalid value priceWithoutVat: expected %s, but was %s.",
                        DecimalUtils.MATH_MONEY_STRATEGY.round(calculatedPriceWithoutVat), priceWithoutVat
                ));
            }
            updatePriceWithSum(item, priceWithoutDiscount);
            item.setPriceWithoutNds(priceWithoutVat);
            item.setNdsPercent(vatPercent);
        }

        // рассчитываем и прописываем ндс из ndsPercent позиции
        fillVatPercentAndSum(item, product, item.getNdsPercent(), vatSum);
    }

    /**
     * Установить цену и сумму позиции: если сумма не задана, она вычисляется
     * из цены и количества, иначе проверяется на соответствие им.
     * @param priceWithoutDiscount цена без учёта скидки
     */
    private static <TItem extends AbstractInvoiceItem<?>> void updatePriceWithSum(
            @NotNull TItem item, @NotNull BigDecimal priceWithoutDiscount
    ) {
        // A sum already on the item is validated rather than replaced, and the price is written
        // only after that check passes, so a failed check leaves price and sum untouched.
        BigDecimal sum = item.getSumNullable();
        Container container = item.getContainer();
        if (sum == null) {
            sum = calculateSumWithoutRound(container, priceWithoutDiscount, item.getAmount());
        } else {
            validateSum(container, sum, priceWithoutDiscount, item.getAmount());
        }
        item.setPrice(priceWithoutDiscount);
        item.setSum(sum);
    }

    static BigDecimal calculateSumWithoutRound(
            @Nullable Container container, @NotNull BigDecimal priceWithoutDiscount, @NotNull BigDecimal amount
    ) {
        // The unrounded default decimal strategy is used here; rounding happens only when
        // comparing. Example: amount 6 in a container of count 12 at price 50 gives 6 / 12 = 0.5,
        // and 0.5 × 50 = 25; without a container it is 6 × 50 = 300.
        MathStrategy<BigDecimal> strategy = DecimalUtils.DEFAULT_DECIMAL_STRATEGY;
        return (container == null) ? strategy.multiply(amount, priceWithoutDiscount)
                : strategy.multiply(strategy.divide(amount, container.getCount()), priceWithoutDiscount);
    }

    private static void validateSum(
            @Nullable Container container, @NotNull BigDecimal sum,
            @NotNull BigDecimal priceWithoutDiscount, @NotNull BigDecimal amount
    ) {
        BigDecimal calculatedSum = calculateSumWithoutRound(container, priceWithoutDiscount, amount);
        // Equality is judged by the money strategy, so the supplied sum is compared with the
        // unrounded computed one under that strategy's rules.
        if (!DecimalUtils.MATH_MONEY_STRATEGY.areEqual(calculatedSum, sum)) {
            throw new DisplayableApiException(String.format(
                    "Invalid value sum: expected %s, but was %s.",
                    DecimalUtils.MATH_MONEY_STRATEGY.round(calculatedSum), sum
            ));
        }
    }

    /**
     * Установить в позицию процент и сумму НДС из переданных значений или из налоговой категории продукта,
     * если какие-то данные не указаны.
     *
     * vatPercent    | vatSum  |  действие
     * ---------------------------------------------------------------------------------------------------
     * != null       | != null | берем vatPercent и vatSum, вычисляем из них sumWithoutVat
     * != null       | == null | берем vatPercent, пересчитываем из него сумму НДС
     * == null       | != null | ошибка: отсутствует vat percent
     * == null       | == null | берем vatPercent из налоговой категории продукта (если она есть), пересчитываем сумму НДС
     */
    private static <TItem extends AbstractInvoiceItem<?>> void fillVatPercentAndSum(
            @NotNull TItem item, @NotNull Product product, @Nullable BigDecimal vatPercent, @Nullable BigDecimal vatSum
    ) {
        // With both values given, the sum without VAT is the sum after discount minus vatSum, e.g.
        // 120 − 20 = 100; the percent is stored as given and is not checked against these amounts.
        if (vatPercent != null && vatSum != null) {
            item.setNdsPercent(vatPercent);
            item.setSumWithoutNds(item.getSumAfterDiscount().subtract(vatSum));
        } else if (vatPercent != null) {
            item.setNdsPercent(vatPercent);
            item.recomputeAndUpdateNdsSum();
        } else if (vatSum != null) {
            throw new DisplayableApiException(
                String.format(
                    "VAT percent is not specified for item #%d '%s' %s",
                    item.getNum(),
                    item.getProduct().getName(),
                    item.getSumAfterDiscount()
                )
            );
        } else {
            // When the product has no tax category, the item's existing VAT percent and sum are
            // left as they are.
            TaxCategory taxCategory = product.getTaxCategory();
            if (taxCategory != null) {
                BigDecimal taxCategoryVatPercent = taxCategory.getVatPercent();
                item.setNdsPercent(taxCategoryVatPercent);
                item.recomputeAndUpdateNdsSum();
            }
        }
    }

    /**
     * Сохранить документ, при необходимости заменив его номер на предложенный системой.
     */
    @NotNull
    public static DocumentValidationResult saveAndFixDocumentNumber(
            AbstractDocument<?> document, DocumentStatus finalStatus
    ) {
        // The whole save runs inside one StoreSessionTemplate exec, and the lambda's return value
        // becomes the method's result.
        return StoreSessionTemplate.create().exec(
                () -> {
                    LOG.info(String.format("Importing document: %s", document));
                    // With no number, the document is saved with the flag set to true; an invalid
                    // result that carries a suggested number triggers exactly one retry with that
                    // number, and the retry's result is returned whether valid or not.
                    if (!StringUtils.hasText(document.getDocumentNumber())) {
                        // Номер документа не указан: сохраняем с проверкой номера; если проверка не прошла,
                        // пробуем сохранить документ с предложенным системой номером.
                        DocumentValidationResult validationResult = DocumentService.saveDocumentWithStatus(document, finalStatus, true);
                        // A null result skips the retry but then fails at requireNonNull below
                        // with a NullPointerException.
                        if (validationResult != null && !validationResult.isValid()) {
                            String otherSuggestedNumber = validationResult.getOtherSuggestedNumber();
                            // With no suggested number there is nothing to retry, so the invalid
                            // result goes back to the caller.
                            if (StringUtils.isEmpty(otherSuggestedNumber)) {
                                return validationResult;
                            }
                            document.setDocumentNumber(Objects.requireNonNull(otherSuggestedNumber));
                            validationResult = DocumentService.saveDocumentWithStatus(document, finalStatus, true);
                            return Objects.requireNonNull(validationResult);
                        }
                        return Objects.requireNonNull(validationResult);
                    } else {
                        // With a number supplied, the flag is false and the service's result is
                        // ignored; a valid result with the caller's number is built instead.
                        DocumentService.saveDocumentWithStatus(document, finalStatus, false);
                        return new DocumentValidationResult(document.getDocumentNumber(), true);
                    }
                });
    }

    /**
     * Найти старый соответствующий новому документ (по типу, номеру, дате поступления и подразделению).
     * 
     * @param newDocument Новый документ
     * @return Старый документ или null, если не найден
     */
    @Nullable
    public static <T extends AbstractDocument<?>> T findOldDocument(T newDocument) {
        // The document must have exactly one department; otherwise a NullPointerException lists
        // its departments. This runs before the number check, so even documents without a number
        // fail here.
        DepartmentEntity department = Objects.requireNonNull(
                newDocument.getSingleDepartment(),
                () -> String.format("Document department is not unique: %s",
                                    newDocument.getDepartments()));
        // A document without a number has nothing to match on, so null is returned without a
        // lookup.
        if (StringUtils.hasText(newDocument.getDocumentNumber())) {
            return EntityResolverHelper.resolveSingleDocumentByNumber(newDocument.getType(),
                    newDocument.getDocumentNumber(), newDocument.getDateIncoming(), department);
        } else {
            return null;
        }
    }

    /**
     * Проверить временной интервал для получения списка документов на корректность, сформировать временной интервал, если ок.
     *
     * @param from дата, с которой документы нужно получить
     * @param to дата, до которой документы нужно получить
     * @return полученный на основе from и to временной интервал
     */
    @NotNull
    public static IntervalCriteria<Date> validateAndBuildInterval(@Nullable final String from, @Nullable final String to) {
        // Null or over-long input is rejected before parsing with the same error as a parse
        // failure; the length test uses the trimmed string, but the untrimmed string is parsed.
        if (from == null || from.trim().length() > DateUtils.XS_DATE_FORMAT.getMaxLengthEstimate()) {
            throw DisplayableException.error(RestoServerErrors.Error_import_date_parse_with_format, from, DateUtils.XS_DATE_FORMAT.getPattern());
        }
        if (to == null || to.trim().length() > DateUtils.XS_DATE_FORMAT.getMaxLengthEstimate()) {
            throw DisplayableException.error(RestoServerErrors.Error_import_date_parse_with_format, to, DateUtils.XS_DATE_FORMAT.getPattern());
        }
        final Date dateFrom;
        try {
            dateFrom = DateUtils.XS_DATE_FORMAT.parse(from);
        } catch (ParseException e) {
            throw DisplayableException.message(RestoServerErrors.Error_import_date_parse_with_format, from, DateUtils.XS_DATE_FORMAT.getPattern()).cause(e);
        }
        final Date dateTo;
        try {
            dateTo = DateUtils.XS_DATE_FORMAT.parse(to);
        } catch (ParseException e) {
            throw DisplayableException.message(RestoServerErrors.Error_import_date_parse_with_format, to, DateUtils.XS_DATE_FORMAT.getPattern()).cause(e);
        }
        // Equal dates are accepted; only a start strictly after the end is rejected, and both
        // dates are shown re-formatted in the error.
        if (dateFrom.after(dateTo)) {
            throw DisplayableException.error(RestoServerErrors.Error_DateInterval_BeginningAfterEnding, DateUtils.XS_DATE_FORMAT.format(dateFrom), DateUtils.XS_DATE_FORMAT.format(dateTo));
        }
        // The interval is built by DateUtils.getBizDaysCriteria from the two parsed dates.
        return DateUtils.getBizDaysCriteria(dateFrom, dateTo);
    }
}
