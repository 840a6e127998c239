/*
 * Exposes store and warehouse reports as remote operations named "storeReports", and keeps the
 * saved layouts of those reports. Most operations turn a date range into business-day criteria
 * with DateUtils.getBizDaysCriteria, pass it with filters to a report or builder, and return the
 * result of its build call. The settings operations persist StoreSummaryReportSettings entities,
 * stamped with the current session user. Named manager setups live in one
 * StoreReportManagerSetupList entity, which holds a map from setup type to a map from name to
 * setup. Changes to that map are persisted only through its update call.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.reports.DateDetalization;
import resto.back.reports.cheque_report.ChequeReport;
import resto.back.reports.cheque_report.ChequeReportDetalizationType;
import resto.back.reports.cheque_report.ChequeReportOrderType;
import resto.back.reports.counteragent.CounteragentReport;
import resto.back.reports.invoice_report.InvoiceReport;
import resto.back.reports.invoice_report.InvoiceReportGroupType;
import resto.back.reports.op1.OP1ReportData;
import resto.back.reports.store_operations.StoreOperationsDetalization;
import resto.back.reports.store_operations.StoreOperationsReport;
import resto.back.reports.store_operations.StoreOperationsReportBuilder;
import resto.back.reports.store_operations.StoreOperationsReportFilter;
import resto.back.reports.store_operations.StoreOperationsReportGrouping;
import resto.back.reports.store_operations.StoreOperationsReportItem;
import resto.back.reports.turnover.StoreTurnoverReport;
import resto.back.reports.turnover.StoreTurnoverReportBuilder;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

@RemoteService(name = "storeReports")
public class StoreReportsService {

    @Op
    @UsesDB
    public static CounteragentReport getCounteragentReport(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo, @Arg("user") User user) {
        // The report computes itself in build, so it must be built before it is returned.
        CounteragentReport report = new CounteragentReport(user, DateUtils.getBizDaysCriteria(dateFrom, dateTo));
        report.build();
        return report;
    }

    @Op
    @UsesDB
    public static ChequeReport getChequeReport(@Arg("dateInterval") DateInterval dateInterval,
                                               @Arg("detalization") ChequeReportDetalizationType detalization,
                                               @Arg("ordersType") ChequeReportOrderType orderType,
                                               @Arg("groups")Set<Group> groups) {
        // The corporation's date-format settings are read on every call and passed into the
        // report.
        ChequeReport report =
                new ChequeReport(
                    groups,
                    detalization,
                    orderType,
                    dateInterval.getDateFrom(),
                    dateInterval.getDateTo(),
                    CorporationService.getCorporation().getDateFormatSettings()
                );
        report.build();
        return report;
    }

    /**
     * В RMS-38944 был заменён новым отчётом.
     * Можно удалить.
     */
    @Op
    @UsesDB
    @IgnoreUsageCheck("В RMS-38944 заменён новым отчётом; можно удалить")
    public static InvoiceReport getIncomingInvoiceReport(@Arg("dateInterval") DateInterval dateInterval,
                                                         @Arg("stores") Collection<Store> stores,
                                                         @Arg("groupType")InvoiceReportGroupType groupType) {
        // The Date bounds are converted to LocalDate before the report is created.
        InvoiceReport report = new InvoiceReport(
                DateUtils.toLocalDate(dateInterval.getDateFrom()),
                DateUtils.toLocalDate(dateInterval.getDateTo()),
                stores, groupType
        );
        report.build();
        return report;
    }

    @Op
    @UsesDB
    public static StoreTurnoverReport getStoreTurnoverReport(@Arg("dateFrom") @NotNull Date dateFrom,
                                                             @Arg("dateTo") @NotNull Date dateTo,
                                                             @Arg("stores") @Nullable Collection<Store> stores,
                                                             @Arg("counteragents") @Nullable Collection<User> counteragents,
                                                             @Arg("category") @Nullable ProductCategory category,
                                                             @Arg("extendReport") boolean extendReport) {

        // withoutNds starts true and turns false at the first store that does not use costs
        // without NDS. The result is true only when every store in scope uses them, which includes
        // an empty collection. When stores is null, every Store entity is checked. For example,
        // with three stores where the second fails the test, the loop stops there and the flag is
        // false.
        boolean withoutNds = true;
        Collection<Store> allStores = stores != null ? stores : RestoServiceLocator.get(EntityManager.class).getAll(Store.class);
        for(Store store : allStores) {
            if(!StoreUtil.isUsingCostsWithoutNds(store)) {
                withoutNds = false;
                break;
            }
        }

        // Null counteragents stay null instead of becoming an empty set. The builder also receives
        // the original stores argument, which may be null, not allStores.
        Set<User> counteragentSet = counteragents == null ? null : Sets.newHashSet(counteragents);
        StoreTurnoverReportBuilder reportBuilder = new StoreTurnoverReportBuilder(stores, counteragentSet, DateUtils.getBizDaysCriteria(dateFrom, dateTo),
                withoutNds, extendReport, category);

        return reportBuilder.build();
    }

    @Op
    public static void addCustomSummaryReportSettings(@Arg("reportSettings") ByValue<StoreSummaryReportSettings> reportSettings) {
        // The entity is saved or updated first, then stamped with the session user. After that the
        // deleted state is taken from the incoming value.
        final StoreSummaryReportSettings entity = EntityUtil.saveOrUpdateEntity(reportSettings);
        entity.setLastUpdateUser(TerminalSessionImpl.getUserSafe());
        // A deleted value goes through markDeleted. In the else branch isDeleted() is false, so
        // setDeleted always receives false there.
        if (reportSettings.value().isDeleted()) {
            entity.markDeleted();
        } else {
            entity.setDeleted(reportSettings.value().isDeleted());
        }
    }

    @Op
    public static void removeCustomReportSettings(@Arg("reportSettings") StoreSummaryReportSettings reportSettings){
        // The user is stamped before markDeleted so the deletion is recorded with the current
        // user.
        reportSettings.setLastUpdateUser(TerminalSessionImpl.getUserSafe());
        reportSettings.markDeleted();
    }

    @Op
    public static void removeStoreReportManagerSetup(@Arg("name") String name, @Arg("type") StoreReportManagerSetupType type) {
        // The singleton is fetched directly, without the create path used when adding.
        StoreReportManagerSetupList setupsList = RestoServiceLocator.get(EntityManager.class).getSingleton(StoreReportManagerSetupList.class);

        // Nothing changes, and update is not called, unless both the type map and the named entry
        // exist.
        if (setupsList.getList().containsKey(type) && setupsList.getList().get(type).containsKey(name)) {
            setupsList.getList().get(type).remove(name);
            setupsList.update();
        }
    }

    @Op
    public static void addStoreReportManagerSetup(@Arg("name") String name, @Arg("layout") String layout, @Arg("user")User user, @Arg("shared")boolean isShared, @Arg("type") StoreReportManagerSetupType type) {
        // Gets the stored list, or a new one when none exists, before the type map is ensured.
        StoreReportManagerSetupList setupsList = getOrCreateSetupsList();
        addTypeIfNotExists(type, setupsList);

        // put replaces any setup of the same name within the type. update persists the whole list,
        // including one just created.
        setupsList.getList().get(type).put(name, new StoreReportManagerSetup(name, layout, user, isShared));
        setupsList.update();
    }

    private static void addTypeIfNotExists(StoreReportManagerSetupType type, StoreReportManagerSetupList setupsList) {
        // Creates the inner map on first use so that get(type) in the caller never returns null.
        if (!setupsList.getList().containsKey(type)) {
            setupsList.getList().put(type, new HashMap<>());
        }
    }

    private static StoreReportManagerSetupList getOrCreateSetupsList() {
        Collection<StoreReportManagerSetupList> setupsLists = RestoServiceLocator.get(EntityManager.class).getAll(StoreReportManagerSetupList.class);

        // With no stored list, a new one gets a fresh Guid. Otherwise the first element of the
        // collection is used, so if several exist, which one is chosen follows that collection's
        // iteration order.
        StoreReportManagerSetupList setupsList = (setupsLists.isEmpty()) ? new StoreReportManagerSetupList(Guid.next()) : (StoreReportManagerSetupList)setupsLists.toArray()[0];
        return setupsList;
    }

    @Op
    @UsesDB
    public static StoreOperationsReport getStoreOperationsReport(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
                                                                 @Arg("stores") @Nullable Set<Store> stores,
                                                                 @Arg("documentTypes") @Nullable List<DocumentType> documentTypes,
                                                                 @Arg("productDetalization") boolean productDetalization,
                                                                 @Arg("showCostCorrections") boolean showCostCorrections) {

        StoreOperationsReportFilter filter = new StoreOperationsReportFilter();
        // The filter's default document types are cleared. A null or empty documentTypes leaves
        // them empty, and then cost corrections are not added even if showCostCorrections is true.
        filter.getDocumentTypes().clear();
        if(documentTypes != null && !documentTypes.isEmpty()) {
            filter.getDocumentTypes().addAll(documentTypes);
            if (showCostCorrections) {
                filter.getTransactionTypes().add(TransactionType.STORE_COST_CORRECTION);
            }
        }

        // Null stores leave the filter's primary stores as the filter set them.
        if (stores != null) {
            filter.getPrimaryStores().addAll(stores);
        }

        StoreOperationsReportGrouping grouping = new StoreOperationsReportGrouping();

        // These six levels are used in both modes. Product mode adds product and NDS levels below
        // them.
        grouping.getDetalizations().addAll(Lists.newArrayList(StoreOperationsDetalization.OPERATION_DIRECTION, StoreOperationsDetalization.OPERATION_TYPE,
                StoreOperationsDetalization.OPERATION, StoreOperationsDetalization.STORE,
                StoreOperationsDetalization.SECONDARY_ACCOUNT, StoreOperationsDetalization.SECONDARY_COUNTERAGENT));

        StoreOperationsReportBuilder reportBuilder;
        if (productDetalization) {
            grouping.getDetalizations().addAll(Lists.newArrayList(StoreOperationsDetalization.PRODUCT,
                    StoreOperationsDetalization.PRODUCT_NDS, StoreOperationsDetalization.PRODUCT_NDS_PERCENT));
            reportBuilder = new StoreOperationsReportBuilder(DateUtils.getBizDaysCriteria(dateFrom, dateTo), grouping, filter);
        } else {
            // Without product detail, rows are grouped by day, and the overridden key makes rows
            // with the same direction, date, type and document merge across stores, accounts and
            // counteragents.
            grouping.setDateDetalization(DateDetalization.DAY);
            reportBuilder = new StoreOperationsReportBuilder(DateUtils.getBizDaysCriteria(dateFrom, dateTo), grouping, filter) {
                @Override
                protected StoreOperationsReportKey getItemKey(StoreOperationsReportItem item) {
                    StoreOperationsReportKey key = new StoreOperationsReportKey();
                    key.setIncoming(item.isIncoming());
                    key.setDate(item.getDate());
                    key.setType(item.getType());
                    key.setDocumentId(item.getDocumentId());
                    key.setDocumentNum(item.getDocumentNum());
                    return key;
                }

                @Override
                protected void aggregateItems(StoreOperationsReportItem item, StoreOperationsReportItem withItem) {
                    super.aggregateItems(item, withItem);
                    // When merged rows come from different primary stores, the store is cleared.
                    // For example, store A and store B lines of one document on one day become a
                    // single row with no primary store.
                    if (!Objects.equals(item.getPrimaryStore(), withItem.getPrimaryStore())) {
                        item.setPrimaryStore(null);
                    }
                }
            };
        }

        StoreOperationsReport report = reportBuilder.build();

        // Document sums are filled only in the per-document mode, while header fields are filled
        // in both modes.
        if (!productDetalization) {
            StoreOperationsReportBuilder.fillItemsDocumentSum(report);
        }
        StoreOperationsReportBuilder.fillItemsDocumentHeaderFields(report);
        return report;
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    public static StoreOperationsReport getCustomStoreOperationsReport(@Arg("dateFrom") Date dateFrom,
                                                                       @Arg("dateTo") Date dateTo,
                                                                       @Arg("filter") StoreOperationsReportFilter filter,
                                                                       @Arg("grouping") StoreOperationsReportGrouping grouping) {
        // Caller-supplied filter and grouping go to the builder unchanged, with none of the
        // defaults applied above.
        IntervalCriteria<Date> period = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        StoreOperationsReportBuilder reportBuilder =  new StoreOperationsReportBuilder(period, grouping, filter);
        return reportBuilder.build();
    }

    @Op
    @UsesDB
    public static List<OP1ReportData> getCalculationCardReports(@Arg("department") DepartmentEntity department, @Arg("productList") List<Product> productList, @Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo) {
        // Results are concatenated one product at a time in productList order, and an empty list
        // returns an empty result.
        List<OP1ReportData> result = new ArrayList<>();
        for(Product product : productList) {
            result.addAll(OP1ReportData.getCalculationCardReportsForOneDish(department, product, dateFrom, dateTo));
        }
        return result;
    }
}
