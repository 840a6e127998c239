/*
 * Exposes foodcost report queries as static remote operations. Each method follows the same path:
 * it builds a FoodcostBuilder from a database data provider, the department set, a product filter,
 * a prices source and, for most calls, transaction sources. It then asks the builder for one kind
 * of result. A new builder is created on every call and never shared, so no state passes between
 * requests.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * RPC-методы для получения данных для отчетов анализа себестоимости.
 */
@RemoteService(name = "foodcostAnalysis")
public class FoodcostAnalysisService {

    /**
     * Hands both the base and the research date ranges, together with expectedLossesPercent, to
     * the builder for the price-dynamics calculation.
     */
    @Op
    @NotTransacted
    public static FoodcostPriceDynamicsData priceDynamics(
            @Arg("baseDateFrom") @NotNull Date baseDateFrom,
            @Arg("baseDateTo") @NotNull Date baseDateTo,
            @Arg("researchDateFrom") @NotNull Date researchDateFrom,
            @Arg("researchDateTo") @NotNull Date researchDateTo,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("productGroupFilter") @Nullable Collection<Guid> productGroups,
            @Arg("pricesSource") @NotNull FoodcostPricesSource pricesSource,
            @Arg("transactionSources") @NotNull Collection<FoodcostTransactionSource> transactionSources,
            @Arg("expectedLossesPercent") @NotNull BigDecimal expectedLossesPercent) {

        // The Set<DepartmentEntity> goes to the data provider. A null set is passed through
        // unchanged, and the same departments are also given to the builder itself.
        FoodcostBuilder builder = new FoodcostBuilder(
                new FoodcostDbDataProvider(departments),
                departments,
                new FoodcostProductFilter(productGroups),
                pricesSource,
                transactionSources
        );

        return builder.calcPriceDynamics(baseDateFrom, baseDateTo, researchDateFrom, researchDateTo, expectedLossesPercent);
    }


    /**
     * Получает данные себестоимости необходимые для расчета показателей себестоимости в отчете продаж по блюдам и категориям.
     * Если нужно одновременно строить по блюдам и категориям, то есть смысл вызвать данный метод один раз и построить данные по блюдам и категориям.
     *
     * @param dateFrom       Дата начала периода
     * @param dateTo         Дата конца периода
     * @param categoryFilter Фильтр блюд по категории
     */
    public static List<FoodcostAbcAnalysisRecord>
    getDataForSalesReport(
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            @Nullable Set<DepartmentEntity> departments,
            @Nullable Set<Store> stores,
            @Nullable Collection<Guid> productGroups,
            @Nullable Collection<Guid> categoryFilter) {


        // Unlike the remote operations, this method has no @Op. It feeds the data provider with
        // stores instead of departments, uses no transaction sources, and builds its prices source
        // from the requested period itself.
        FoodcostBuilder builder = new FoodcostBuilder(
                new FoodcostDbDataProvider(stores),
                departments,
                new FoodcostProductFilter(productGroups),
                new FoodcostPricesSource(dateFrom, dateTo, true, true));
        // categoryFilter reaches the builder only here, separately from the product-group filter
        // set in the constructor.
        return builder.createFoodcostDataForSalesReport(dateFrom, dateTo, categoryFilter);
    }

    /**
     * Получить данные для отчета Что-если
     *
     * @param dateFrom              начало периода
     * @param dateTo                конец периода
     * @param departments           список подразделений по которым строить отчет
     * @param productFilter         список продуктов по которым строить отчет
     * @param dishFilter            список блюд по которым строить отчет
     * @param pricesSource          источник цен
     * @param transactionSources    источники периодических операции
     * @return данные для отчета Что если
     */
    @Op
    @NotTransacted
    public static FoodcostWhatIfData whatIf(
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") @NotNull Date dateTo,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("productFilter") @NotNull List<Guid> productFilter,
            @Arg("dishFilter") @NotNull List<Guid> dishFilter,
            @Arg("pricesSource") @NotNull FoodcostPricesSource pricesSource,
            @Arg("transactionSources") @NotNull Collection<FoodcostTransactionSource> transactionSources) {

        // The product and dish lists both go into a single FoodcostProductFilter, rather than the
        // product-group filter used by the other operations.
        FoodcostBuilder builder = new FoodcostBuilder(
                new FoodcostDbDataProvider(departments),
                departments,
                new FoodcostProductFilter(productFilter, dishFilter),
                pricesSource,
                transactionSources
        );
        return builder.calcWhatIf(dateFrom, dateTo);
    }

    /**
     * Получить данные для отчета "Нужно ли делать переоценку"?
     *
     * @param baseDateFrom  начала опорного периода
     * @param baseDateTo    конец опорного периода
     * @param departments   список подразделения по которым строить отчет
     * @param productGroups список категорий продукции по которым строить отчет
     * @param pricesSource  источник цен
     * @return данные для отчета 'Нужно ли делать переоценку'?
     */
    @Op
    @NotTransacted
    public static FoodcostCouldSaveData couldSave(
            @Arg("baseDateFrom") @NotNull Date baseDateFrom,
            @Arg("baseDateTo") @NotNull Date baseDateTo,
            @Arg("researchDateFrom") @NotNull Date researchDateFrom,
            @Arg("researchDateTo") @NotNull Date researchDateTo,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("productGroupFilter") @Nullable Collection<Guid> productGroups,
            @Arg("pricesSource") @NotNull FoodcostPricesSource pricesSource,
            @Arg("basePricesSource") @NotNull FoodcostPricesSource basePricesSource) {

        // This builder gets pricesSource and no transaction sources. basePricesSource is passed
        // later to getCouldSaveReport, together with the research period.
        FoodcostBuilder builder = new FoodcostBuilder(
                new FoodcostDbDataProvider(departments),
                departments,
                new FoodcostProductFilter(productGroups),
                pricesSource
        );
        return builder.getCouldSaveReport(researchDateFrom, researchDateTo, basePricesSource);
    }
}
