/*
 * Serves read-only report endpoints under the "reports" path, each answering with XML or JSON.
 * Every endpoint parses its date strings with the shared DATE_FORMAT, turns parse errors into
 * IllegalArgumentException, resolves entities through the EntityManager, and runs the report
 * inside a HibernateSession call. Sales and product-expense endpoints check their inputs first
 * with checkDepartmentDates and checkHours. The product-expense path runs a grouped Criteria query
 * whose rows are folded day by day into DayDishValue items. The monthly income plan reads whole
 * budget months and then emits one entry per requested day.
 */
package resto.api.v1.report;

import static resto.utils.DateUtils.DATE_FORMAT;
import static resto.utils.DateUtils.toDate;
import static resto.utils.DateUtils.toLocalDate;
import static resto.utils.DateUtils.toStartOfTheDay;
import static resto.utils.DateUtils.toStartOfTheNextDay;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.dom4j.Document;
import org.dom4j.io.XMLWriter;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.type.DateType;
import org.hibernate.type.IntegerType;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.api.util.ApiHelper;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v1.report.dto.BudgetPlanItemDto;
import resto.api.v1.report.dto.DayDishValue;
import resto.api.v1.report.dto.IngredientEntryDto;
import resto.api.v1.report.dto.StoreReportItemDto;
import resto.api.v1.report.dto.StoreReportPreset;
import resto.back.documents.DocumentType;
import resto.back.reports.budget.BudgetPlanDocumentItemListRecord;
import resto.back.reports.budget.MonthlyPnLBudgetService;
import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.store_operations.StoreOperationsReport;
import resto.back.reports.store_operations.StoreOperationsReportItem;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductEntryReport;
import resto.back.store.Store;
import resto.back.store.StoreReportsService;
import resto.back.store.StoreService;
import resto.back.store.StoreSummaryReportSettings;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.FunctionExpression;
import resto.db.hibernate.FunctionProjection;
import resto.db.hibernate.HibernateSession;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

@Path("reports")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public final class ReportsApiService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Sentinel meaning "no hour filter"; it is a String so it can be used in @DefaultValue, and
    // JAX-RS converts it to the Integer -1 that executeSalesQuery and checkHours test for.
    private static final String HOUR_ANY_TIME = "-1";

    private static final String ALL_REVENUE = "allRevenue";
    private static final String DATE_FROM = "dateFrom";
    private static final String DATE_TO = "dateTo";
    private static final String HOUR_FROM = "hourFrom";
    private static final String HOUR_TO = "hourTo";
    private static final String DISH_DETAILS = "dishDetails";
    private static final String DEPARTMENT = "department";
    // String forms of booleans, needed because @DefaultValue only accepts compile-time String
    // constants.
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    // Dates use the day-granular DATE_FORMAT; "to" is moved to the start of the next day, so the
    // whole last day falls inside the range.
    @GET
    @Path("olap")
    public static Response getOlapReport(
            @QueryParam("report") final OlapReports reportId,
            @QueryParam("summary") final Boolean summary,
            @QueryParam("groupRow") final List<String> groupRowFields,
            @QueryParam("groupCol") final List<String> groupColFields,
            @QueryParam("agr") final List<String> aggregateFields,
            @QueryParam("from") final String dateFromStr,
            @QueryParam("to") final String dateToStr) {
        final Date dateFrom;
        final Date dateTo;
        try {
            dateFrom = dateFromStr != null ? toStartOfTheDay(DATE_FORMAT.parse(dateFromStr)) : null;
            dateTo = dateToStr != null ? toStartOfTheNextDay(DATE_FORMAT.parse(dateToStr)) : null;
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        // The MIN_DATE/MAX_DATE fallbacks leave an open-ended side of the interval unbounded.
        final DateInterval dateInterval = new DateInterval(dateFrom != null ? dateFrom : DateUtils.MIN_DATE,
                dateTo != null ? dateTo : DateUtils.MAX_DATE);
        final Map<String, FilterCriteria<?>> filterMap = new HashMap<>();
        // Only the report's own date field is filtered; no other filters can be passed through
        // this endpoint.
        filterMap.put(reportId.getDateOlapField(), new FilterDateRangeCriteria(dateInterval, true, false));

        // An absent "summary" parameter falls back to the server-wide property instead of
        // defaulting to false.
        final boolean actualBuildSummary = summary == null
                ? RestoServiceLocator.get(RestoProperties.class).getOlapBuildSummaryDefaultValue()
                : summary;

        final Report report = HibernateSession.exec(() -> OlapReportService.doBuildReport(
                reportId, actualBuildSummary, groupRowFields, groupColFields, aggregateFields, filterMap));

        final Collection<Map<String, Object>> data = report.getData();
        try {
            // The XML document is built before the response is returned, so conversion errors are
            // caught here and become a 500 response with the message as the body.
            final Document doc = ReportApiHelper.toXmlDocument(data);

            // This lambda runs later, when the container writes the response body, so exceptions
            // thrown while writing are not handled by the surrounding catch.
            final StreamingOutput stream = outputStream -> {
                final XMLWriter xmlWriter = new XMLWriter(outputStream, ApiHelper.OUTPUT_FORMAT);
                xmlWriter.write(doc.getRootElement());
                xmlWriter.flush();
            };
            return Response.ok(stream).build();
        } catch (Exception e) {
            LOG.error.stacktrace(e);
            return Response.serverError().entity(e.getLocalizedMessage()).build();
        }
    }

    // Returns every saved StoreSummaryReportSettings, each wrapped in a StoreReportPreset DTO; the
    // ids of these presets are what getStoreOperationsReport accepts as presetId.
    @GET
    @Path("storeReportPresets")
    public static Collection<StoreReportPreset> getStoreReportPresets() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<StoreSummaryReportSettings> presets
                = em.getAll(StoreSummaryReportSettings.class);

        return Functions.transform(presets, item -> new StoreReportPreset(item));
    }

    @GET
    @Path("ingredientEntry")
    public static List<IngredientEntryDto> getProductUsages(
            @QueryParam("date") final String dateStr,
            @QueryParam("product") final UUID productUuid,
            @QueryParam("productArticle") final String productArticle,
            @QueryParam("department") final UUID departmentUuid,
            @QueryParam("includeSubtree") @DefaultValue("false") final Boolean includeSubtree) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The product may be identified either by UUID or by article; the resolution rules belong
        // to EntityResolverHelper.
        final Product product = EntityResolverHelper.resolveProduct(productUuid, productArticle, false);

        // getStrict is used, so an unknown department id fails instead of producing an empty
        // report.
        final Department department = em.getStrict(Department.class, Guid.fromUUID(departmentUuid));

        final Date date;
        try {
            date = toStartOfTheDay(DATE_FORMAT.parse(dateStr));
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        // The usage report is built for a single day and a single department; includeSubtree only
        // affects how IngredientReportHelper shapes the result.
        final ProductEntryReport entryReport = HibernateSession.exec(
                () -> StoreService.getProductUsagesByProduct(DateInfo.of(date), product, Collections.singleton(department)));

        return IngredientReportHelper.createReport(entryReport, includeSubtree);
    }

    @GET
    @Path("storeOperations")
    public static List<StoreReportItemDto> getStoreOperationsReport(
            @QueryParam("dateFrom") final String dateFromStr,
            @QueryParam("dateTo") final String dateToStr,
            @QueryParam("presetId") final UUID presetId,
            @QueryParam("stores") final Set<UUID> storeIds,
            @QueryParam("documentTypes") final List<DocumentType> documentTypes,
            @QueryParam("productDetalization") @DefaultValue("true") final boolean productDetalization,
            @QueryParam("showCostCorrections") @DefaultValue("true") final boolean showCostCorrections) {
        final Date dateFrom;
        final Date dateTo;
        try {
            dateFrom = toStartOfTheDay(DATE_FORMAT.parse(dateFromStr));
            // The end bound is one minute before midnight after the "to" day. For example, "to" =
            // day D gives D 23:59, so operations on day D up to 23:59 are covered.
            dateTo = toDate(toLocalDate(DATE_FORMAT.parse(dateToStr)).plusDays(1).atStartOfDay().minus(Duration.ofMinutes(1)));
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A preset takes precedence: its filter and grouping replace the stores, documentTypes,
        // productDetalization and showCostCorrections parameters, which are then ignored.
        if (presetId != null) {

            final StoreSummaryReportSettings preset = em.getStrict(StoreSummaryReportSettings.class, Guid.parseUUID(presetId));
            final StoreOperationsReport report = HibernateSession.exec(
                    () -> StoreReportsService.getCustomStoreOperationsReport(dateFrom, dateTo, preset.getFilter(), preset.getGrouping()));
            return createStoreReportDto(report);
        }

        final Set<Store> stores;
        // JAX-RS supplies an empty set when no "stores" parameter is sent; that case is passed on
        // as null rather than as an empty set.
        if (storeIds.isEmpty()) {
            stores = null;
        } else {
            stores = new HashSet<>(storeIds.size());
            for(UUID storeId : storeIds)  {
                // Each id is loaded strictly, so one unknown store id fails the whole request.
                Store store = em.getStrict(Store.class, Guid.fromUUID(storeId));
                stores.add(store);
            }
        }

        final StoreOperationsReport report = HibernateSession.exec(() -> StoreReportsService.getStoreOperationsReport(dateFrom, dateTo, stores, documentTypes, productDetalization, showCostCorrections));
        return createStoreReportDto(report);
    }

    // Maps report items one to one into DTOs, keeping the order in which the report returns them.
    private static List<StoreReportItemDto> createStoreReportDto(final StoreOperationsReport report) {
        List<StoreReportItemDto> dtoList = new ArrayList<>(report.getItems().size());
        for (StoreOperationsReportItem reportItem : report.getItems()) {
            dtoList.add(new StoreReportItemDto(reportItem));
        }
        return dtoList;
    }

    // Builds a 409 Conflict with a plain-text UTF-8 body naming both the article and the id that
    // were tried.
    private static WebApplicationException exceptionProductNotFound(final String productArticle, @Nullable final UUID productId) {
        return new WebApplicationException(Response
                .status(Response.Status.CONFLICT)
                .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                .entity(String.format("Product is not found neither by article=%s nor id=%s", productArticle, productId))
                .build());
    }

    @GET
    @Path("productExpense")
    public static List<DayDishValue> getProductExpenseReport(
            @QueryParam("department") final UUID department,
            @QueryParam("dateFrom") final String dateFromStr,
            @QueryParam("dateTo") final String dateToStr,
            @QueryParam("hourFrom") @DefaultValue(HOUR_ANY_TIME) final Integer hourFrom,
            @QueryParam("hourTo") @DefaultValue(HOUR_ANY_TIME) final Integer hourTo) {
        // Validation runs before parsing, so a missing department or date gives a descriptive
        // message rather than a parse failure.
        checkDepartmentDates(department, dateFromStr, dateToStr);
        checkHours(hourFrom, hourTo);

        final Date dateFrom;
        final Date dateTo;
        try {
            // Start bound is midnight of the parsed day; together with the next-day end bound this
            // forms a whole-day range from "from" through "to".
            dateFrom = toDate(toLocalDate(DATE_FORMAT.parse(dateFromStr)));
            dateTo = toStartOfTheNextDay(DATE_FORMAT.parse(dateToStr));
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        final Guid departmentId = Guid.parseUUID(department);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DepartmentEntity departmentEntity = em.getStrict(DepartmentEntity.class, departmentId);

        // The query and its processing share one session call because processSalesGroups and
        // addToResult read Product and Store objects that come back from the query.
        final List<DayDishValue> result = HibernateSession.exec(() -> {
            List<Object[]> rows = executeSalesQuery(dateFrom, dateTo, departmentEntity, hourFrom, hourTo);
            // processSalesGroups reads the first row unconditionally, so it must never receive an
            // empty list; this check guarantees that.
            final List<DayDishValue> processed = rows.isEmpty() ? new ArrayList<>() : processSalesGroups(rows);
            return processed;
        });
        return result;
    }

    // Returns rows of [date, product, store, summed amount], grouped by calendar day of OPEN_TIME,
    // dish and store, for one department within the date range.
    @UsesDB
    private static List<Object[]> executeSalesQuery(final Date dateFrom,
                                                    final Date dateTo,
                                                    final DepartmentEntity departmentEntity,
                                                    final int hourFrom,
                                                    final int hourTo) {
        final Criteria criteria = HibernateSession.get()
                .createCriteria(ItemSaleEvent.class)
                .add(ItemSaleEvent.OPEN_TIME.betweenIncludingLower(dateFrom, dateTo))
                .add(ItemSaleEvent.DEPARTMENT.isEqualTo(departmentEntity));

        // The hour filter applies only when both hours are set; checkHours already rejects the
        // case where just one of them is -1.
        if (hourFrom != -1 && hourTo != -1) {
            // The hour-extraction SQL depends on the database dialect, so PostgreSQL and the other
            // supported server get different function syntax.
            final String datePart = DBUtil.isPostgreSQL(HibernateSession.getJDBCConnection())? "date_part('hour', ?)" : "DATEPART(HOUR, ?)";
            final FunctionProjection hour = new FunctionProjection(datePart,
                    Arrays.asList(ItemSaleEvent.OPEN_TIME),
                    false);
            hour.setType(new IntegerType());
            criteria.add(new FunctionExpression(hour, ">=", hourFrom, new IntegerType()));
            // hourTo is exclusive: hourFrom = 9, hourTo = 12 keeps sales opened at hours 9, 10 and
            // 11.
            criteria.add(new FunctionExpression(hour, "<=", hourTo - 1, new IntegerType()));
        }

        // Casting OPEN_TIME to a date makes all sales of one calendar day fall into the same
        // group.
        final FunctionProjection groupDateField = new FunctionProjection("CAST(? as date)",
                Arrays.asList(ItemSaleEvent.OPEN_TIME),
                true);
        groupDateField.setType(new DateType());

        final ProjectionList projectionList = Projections.projectionList();
        projectionList.add(groupDateField);
        projectionList.add(ItemSaleEvent.DISH_INFO.groupBy());
        projectionList.add(ItemSaleEvent.STORE.groupBy());
        projectionList.add(ItemSaleEvent.DISH_AMOUNT.sum());

        criteria.setProjection(projectionList);
        // processSalesGroups relies on this ordering to keep rows of the same day next to each
        // other.
        criteria.addOrder(Order.asc(ItemSaleEvent.OPEN_TIME.getName()));
        criteria.addOrder(Order.asc(ItemSaleEvent.STORE.getName()));

        return criteria.list();
    }

    // Folds date-sorted rows into per-day results. A day's amounts collect in amountMap until the
    // date changes; then that day is flushed to the result and the map is cleared. For rows (D1,
    // A, 2), (D1, B, 3), (D2, A, 1), D1 is flushed when the D2 row arrives, and D2 is flushed
    // after the loop. Precondition: dbResult is not empty.
    private static List<DayDishValue> processSalesGroups(List<Object[]> dbResult) {
        final List<DayDishValue> result = new ArrayList<>(dbResult.size());
        final AmountMap<Product, BigDecimal> amountMap = AmountMap.newInstance();

        Date currDate = (Date) dbResult.get(0)[0];
        for (final Object aDbResult : dbResult) {
            final Object[] row = (Object[]) aDbResult;
            final Date date = (Date) row[0];
            final Product product = (Product) row[1];
            final Store store = (Store) row[2];
            final BigDecimal amount = (BigDecimal) row[3];

            // The date comparison uses equals, so a day that shows up again after a different day
            // starts a second, separate group instead of merging with the first.
            if (currDate.equals(date)) {
                ReportApiHelper.updateAmountMap(product, amount, currDate, store, amountMap);
            } else {
                addToResult(result, amountMap, currDate);
                currDate = date;
                amountMap.clear();
                // The row that caused the flush still counts, now toward the new day.
                ReportApiHelper.updateAmountMap(product, amount, currDate, store, amountMap);
            }
        }
        // The last day is never flushed inside the loop, so it is added here.
        if (!amountMap.isEmpty()) {
            addToResult(result, amountMap, currDate);
        }
        return result;
    }

    // Adds one DayDishValue per product collected for the day, in the map's iteration order. Each
    // amount is rounded with MATH_AMOUNT_STRATEGY, and the date is formatted back with
    // DATE_FORMAT.
    private static void addToResult(List<DayDishValue> result,
                                    AmountMap<Product, BigDecimal> amountMap,
                                    Date date) {
        final Map<Product, BigDecimal> amounts = amountMap.getAmounts();
        for (Map.Entry<Product, BigDecimal> entry : amounts.entrySet()) {
            final Product productKey = entry.getKey();
            final BigDecimal amountValue = entry.getValue();
            final DayDishValue dayDishValue = new DayDishValue(
                    DATE_FORMAT.format(date),
                    DecimalUtils.MATH_AMOUNT_STRATEGY.round(amountValue),
                    productKey.getName(),
                    productKey.getId().toUUID());
            result.add(dayDishValue);
        }
    }

    // Uses the same validation and whole-day date range as getProductExpenseReport. The work runs
    // in a read-only session and is handed entirely to ReportApiHelper, where dishDetails and
    // allRevenue take effect.
    @GET
    @Path("sales")
    public static List<DayDishValue> getDepartmentDishSales(
            @QueryParam("department") final UUID department,
            @QueryParam("dateFrom") final String dateFromStr,
            @QueryParam("dateTo") final String dateToStr,
            @QueryParam("hourFrom") @DefaultValue(HOUR_ANY_TIME) final Integer hourFrom,
            @QueryParam("hourTo") @DefaultValue(HOUR_ANY_TIME) final Integer hourTo,
            @QueryParam("dishDetails") @DefaultValue(FALSE) final Boolean dishDetails,
            @QueryParam("allRevenue") @DefaultValue(TRUE) final Boolean allRevenue) {
        checkDepartmentDates(department, dateFromStr, dateToStr);
        checkHours(hourFrom, hourTo);

        final Date dateFrom;
        final Date dateTo;
        try {
            dateFrom = toStartOfTheDay(DATE_FORMAT.parse(dateFromStr));
            dateTo = toStartOfTheNextDay(DATE_FORMAT.parse(dateToStr));
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        final Guid departmentId = Guid.parseUUID(department);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DepartmentEntity departmentEntity = em.getStrict(DepartmentEntity.class, departmentId);

        return HibernateSession.execReadonly(() -> ReportApiHelper.getDishSalesByDate(dateFrom,
                dateTo, hourFrom, hourTo, allRevenue, dishDetails, departmentEntity));
    }

    @GET
    @Path("monthlyIncomePlan")
    public static List<BudgetPlanItemDto> getMonthlyIncomePlan(
            @QueryParam("department") final UUID department,
            @QueryParam("dateFrom") final String dateFromStr,
            @QueryParam("dateTo") final String dateToStr) {

        checkDepartmentDates(department, dateFromStr, dateToStr);

        final Date dateFrom;
        final Date dateTo;
        final Date dateFromMonth;
        final Date dateToMonth;
        try {
            // These dates are not normalised to the start of the day; they only serve as day
            // markers for the loop below.
            dateFrom = DATE_FORMAT.parse(dateFromStr);
            dateTo = DATE_FORMAT.parse(dateToStr);
            // The budget is fetched for whole months: "from" is moved back to the 1st of its
            // month, and "to" is moved to the 1st of the following month. A range from the 17th of
            // one month to the 5th of the next therefore covers both months in full.
            dateFromMonth = toStartOfTheDay(toDate(toLocalDate(dateFrom).withDayOfMonth(1)));
            dateToMonth = toStartOfTheDay(toDate(toLocalDate(dateTo).plusMonths(1).withDayOfMonth(1)));
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }

        final Guid departmentId = Guid.parseUUID(department);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DepartmentEntity departmentEntity = em.getStrict(DepartmentEntity.class, departmentId);

        final Map<Date, BudgetPlanDocumentItemListRecord> itemDateMap
                = MonthlyPnLBudgetService.getBudgetItemsForPeriod(dateFromMonth, dateToMonth, departmentEntity);

        // Walks every day from "from" through "to" inclusive and emits exactly one DTO per day,
        // whether or not a plan value exists for it.
        LocalDate fromDate = toLocalDate(dateFrom);
        final LocalDate toDate = toLocalDate(dateTo);
        final List<BudgetPlanItemDto> result = new ArrayList<>();
        // A do-while loop, so at least one entry (for "from") is returned even when "from" is
        // after "to".
        do {
            final Date currDate = toDate(fromDate);
            // The lookup key is the day converted back to a Date; it only matches if the service
            // keys its map by the same day-start Date values.
            final BudgetPlanDocumentItemListRecord record = itemDateMap.get(currDate);
            final BudgetPlanItemDto planItemDto;
            if (record != null) {
                planItemDto = new BudgetPlanItemDto(record.getPlanValue(), DATE_FORMAT.format(currDate), record.getValueType());
            } else {
                // Days without a budget record get null for both value and value type rather than
                // being left out.
                planItemDto = new BudgetPlanItemDto(null, DATE_FORMAT.format(currDate), null);
            }
            result.add(planItemDto);
            fromDate = fromDate.plusDays(1);
        } while (isBeforeOrEqual(fromDate, toDate));
        return result;
    }

    // Only checks that the arguments are present; malformed date strings are left for the callers'
    // parse step to reject.
    private static void checkDepartmentDates(UUID department, String dateFromStr, String dateToStr) {
        if (department == null) {
            throw new IllegalArgumentException("Department is null");
        }
        if (dateFromStr == null || dateToStr == null) {
            throw new IllegalArgumentException("Date from or date to is not specified");
        }
    }

    // Both hours must be given together or both left at the "any time" default.
    private static void checkHours(Integer hourFrom, Integer hourTo) {
        // Because of the XOR, (9, -1) and (-1, 12) fail, while (-1, -1) and (9, 12) pass. The
        // order of the two hours is not checked.
        if ((hourFrom == -1) ^ (hourTo == -1)) throw new IllegalArgumentException("Hour from or hour to is not specified");
    }

    // Inclusive comparison, used as the do-while condition so that the "to" day itself gets an
    // entry.
    private static boolean isBeforeOrEqual(LocalDate currDate, LocalDate lastTargetDate) {
        return currDate.isBefore(lastTargetDate) || currDate.isEqual(lastTargetDate);
    }
}
