/*
 * Serves delivery reports over HTTP GET under reports/delivery, each returned as XML or JSON.
 * Every endpoint follows the same path: it resolves the department with ApiHelper.findDepartment,
 * unwraps the DateParameter bounds with getDate, passes them and any report-specific inputs to
 * that report's builder, and returns the result of build(). The methods are static and hold no
 * shared mutable state, so calls are independent and may come in any order. Any exception raised
 * while resolving or building is handed to RestoException.rethrow, so callers see one failure path
 * for every report.
 */
package resto.api.v1.report.delivery;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.api.util.ApiHelper;
import resto.api.util.media.DateParameter;
import resto.api.v1.dto.IdCodeDto;
import resto.back.accounting.Account;
import resto.chain.corporation.Department;
import resto.delivery.report.MetricType;
import resto.delivery.report.block.DeliveryRegionReport;
import resto.delivery.report.block.DeliveryRegionReportBuilder;
import resto.delivery.report.consolidated.ConsolidatedReportBuilder;
import resto.delivery.report.consolidated.DeliveryConsolidatedReport;
import resto.delivery.report.courier.DeliveryCourierReport;
import resto.delivery.report.courier.DeliveryCourierReportBuilder;
import resto.delivery.report.half_hour.HalfHourReport;
import resto.delivery.report.half_hour.HalfHourReportBuilder;
import resto.delivery.report.loyalty.DeliveryLoyaltyReport;
import resto.delivery.report.loyalty.DeliveryLoyaltyReportBuilder;
import resto.delivery.report.order_cycle.DeliveryOrderCycleReport;
import resto.delivery.report.order_cycle.DeliveryOrderCycleReportBuilder;
import resto.utils.log4j.RestoLogger;

/**
 * JAX-RS picks XML or JSON for the returned report by matching the request's Accept header against
 * these two media types.
 */
@Path("reports/delivery")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public final class DeliveryReportsApiService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Consolidated report: besides the department and date range, it takes a repeatable
    // writeoffAccounts parameter that is resolved into Account entities before building.
    @GET
    @Path("consolidated")
    public static DeliveryConsolidatedReport getConsolidatedReport(
        @QueryParam("department") IdCodeDto departmentInfo,
        @QueryParam("writeoffAccounts") Set<IdCodeDto> writeoffAccountsInfo,
        @QueryParam("dateFrom") DateParameter dateFromParam,
        @QueryParam("dateTo") DateParameter dateToParam)
    {
        try {
            final Department currDepartment = ApiHelper.findDepartment(departmentInfo);
            // Accounts are gathered into a HashSet, so the builder receives them without a
            // guaranteed order.
            final Set<Account> writeoffAccounts = new HashSet<Account>();

            // JAX-RS supplies an empty Set when writeoffAccounts is absent, so the loop then runs
            // zero times and the builder gets an empty account set.
            for(IdCodeDto writeoffAccountInfo : writeoffAccountsInfo){
                // Each DTO is looked up through findEntityByParameter with Account.FUNCTION_CODE
                // as the parameter. A failed lookup throws out of the loop and ends up in the
                // catch below.
                writeoffAccounts.add(ApiHelper.findEntityByParameter(Account.class, writeoffAccountInfo, Account.FUNCTION_CODE));
            }

            // dateFrom and dateTo have no default. If either is missing, the null parameter makes
            // getDate throw, and the catch below reports that failure.
            final DeliveryConsolidatedReport report = new ConsolidatedReportBuilder(currDepartment, dateFromParam.getDate(), dateToParam.getDate(), writeoffAccounts).build();
            return report;
        } catch (Exception e) {
            // RestoException.rethrow returns the exception to throw rather than throwing it, so
            // the throw keyword is needed for the compiler to accept that the method ends here.
            throw RestoException.rethrow(e);
        }
    }
    // Courier report: five numeric targets are read from the query. When none are sent,
    // targetCommonTime arrives as 30 and the other four as 0, so the builder is called with (30,
    // 0, 0, 0, 0).
    @GET
    @Path("couriers")
    public static DeliveryCourierReport getCourierReport(
        @QueryParam("department") @Nullable IdCodeDto departmentInfo,
        @QueryParam("dateFrom") @NotNull DateParameter dateFromStr,
        @QueryParam("dateTo") @NotNull DateParameter dateToStr,
        @QueryParam("targetCommonTime") @DefaultValue("30") @NotNull BigDecimal targetCommonTime,
        @QueryParam("targetOnTheWayTime") @DefaultValue("0") @NotNull BigDecimal targetOnTheWayTime,
        @QueryParam("targetDoubledOrders") @DefaultValue("0") @NotNull BigDecimal targetDoubledOrders,
        @QueryParam("targetTripledOrders") @DefaultValue("0") @NotNull BigDecimal targetTripledOrders,
        @QueryParam("targetTotalOrders") @DefaultValue("0") @NotNull BigDecimal targetTotalOrders)

    {
        try {
            final Department currDepartment = ApiHelper.findDepartment(departmentInfo);

            // The five targets are all BigDecimal and are passed by position, so swapping two of
            // them here would still compile yet feed the wrong values into the report.
            final DeliveryCourierReportBuilder builder = new DeliveryCourierReportBuilder(
                    currDepartment,
                    dateFromStr.getDate(),
                    dateToStr.getDate(),
                    targetCommonTime,
                    targetOnTheWayTime,
                    targetDoubledOrders,
                    targetTripledOrders,
                    targetTotalOrders
                );

            // The report is built inside the request thread, so the HTTP response waits until
            // build() finishes.
            final DeliveryCourierReport report = builder.build();

            return report;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    // Order-cycle report: takes six timing targets, each defaulting to 0 when omitted, alongside
    // the department and date range.
    @GET
    @Path("orderCycle")
    public static DeliveryOrderCycleReport getOrderCycleReport(
            @QueryParam("department") @Nullable IdCodeDto departmentInfo,
            @QueryParam("dateFrom") @NotNull DateParameter dateFrom,
            @QueryParam("dateTo") @NotNull DateParameter dateTo,
            @QueryParam("targetPizzaTime") @DefaultValue("0") @NotNull BigDecimal targetPizzaTime,
            @QueryParam("targetCuttingTime") @DefaultValue("0") @NotNull BigDecimal targetCuttingTime,
            @QueryParam("targetOnShelfTime") @DefaultValue("0") @NotNull BigDecimal targetOnShelfTime,
            @QueryParam("targetInRestaurantTime") @DefaultValue("0") @NotNull BigDecimal targetInRestaurantTime,
            @QueryParam("targetOnTheWayTime") @DefaultValue("0") @NotNull BigDecimal targetOnTheWayTime,
            @QueryParam("targetTotalTime") @DefaultValue("0") @NotNull BigDecimal targetTotalTime) {

        try {
            final Department currDepartment = ApiHelper.findDepartment(departmentInfo);

            // Positional arguments must follow the builder's order: pizza, cutting, on-shelf,
            // in-restaurant, on-the-way, then total time. All are BigDecimal, so a misordering
            // would not be caught by the compiler.
            DeliveryOrderCycleReportBuilder builder = new DeliveryOrderCycleReportBuilder(currDepartment,
                                                                            dateFrom.getDate(),
                                                                            dateTo.getDate(),
                                                                            targetPizzaTime,
                                                                            targetCuttingTime,
                                                                            targetOnShelfTime,
                                                                            targetInRestaurantTime,
                                                                            targetOnTheWayTime,
                                                                            targetTotalTime);
            final DeliveryOrderCycleReport orderCycleReport = builder.build();

            return orderCycleReport;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    // Half-hour report: this overloads the previous method's name with a different parameter list.
    // JAX-RS routes by the halfHourDetailed path, not by the Java method name.
    @GET
    @Path("halfHourDetailed")
    public static HalfHourReport getOrderCycleReport(
            @QueryParam("department") @Nullable IdCodeDto departmentInfo,
            @QueryParam("dateFrom") @NotNull DateParameter dateFrom,
            @QueryParam("dateTo") @NotNull DateParameter dateTo) {
        try {
            final Department currDepartment = ApiHelper.findDepartment(departmentInfo);

            // Only the department and date range are passed, so this report has no caller-supplied
            // targets.
            HalfHourReportBuilder builder = new HalfHourReportBuilder(currDepartment,
                                                                             dateFrom.getDate(),
                                                                             dateTo.getDate());
            final HalfHourReport halfHourReport = builder.build();

            return halfHourReport;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    // Region report: like the half-hour report, it needs only the department and the two date
    // bounds.
    @GET
    @Path("regions")
    public static DeliveryRegionReport getRegionReport(
            @QueryParam("department") @Nullable IdCodeDto departmentInfo,
            @QueryParam("dateFrom") @NotNull DateParameter dateFrom,
            @QueryParam("dateTo") @NotNull DateParameter dateTo) {

        try {
            final Department currDepartment = ApiHelper.findDepartment(departmentInfo);

            // The DateParameter values are unwrapped here, so a malformed or missing date fails
            // before any report work starts.
            DeliveryRegionReportBuilder builder = new DeliveryRegionReportBuilder(currDepartment,
                                                                            dateFrom.getDate(),
                                                                            dateTo.getDate());
            final DeliveryRegionReport regionReport = builder.build();

            return regionReport;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    // Loyalty report: adds a metricType query value that JAX-RS converts into a MetricType before
    // the method runs.
    @GET
    @Path("loyalty")
    public static DeliveryLoyaltyReport getLoyaltyReport(@QueryParam("department") @Nullable IdCodeDto departmentInfo,
                                                         @QueryParam("dateFrom") @NotNull DateParameter dateFrom,
                                                         @QueryParam("dateTo") @NotNull DateParameter dateTo,
                                                         @QueryParam("metricType") @NotNull MetricType metricType) {

        try {
            final Department currDepartment = ApiHelper.findDepartment(departmentInfo);

            // metricType has no default, so an absent parameter reaches the builder as null and it
            // is left to the builder to handle it.
            DeliveryLoyaltyReportBuilder builder = new DeliveryLoyaltyReportBuilder(currDepartment,
                                                                              dateFrom.getDate(),
                                                                              dateTo.getDate(),
                                                                              metricType);

            // Any failure inside build() goes through the same rethrow path as the other
            // endpoints.
            final DeliveryLoyaltyReport report = builder.build();

            return report;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }
}
