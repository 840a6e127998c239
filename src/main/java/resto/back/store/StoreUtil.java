/*
 * Converts amounts and prices between VAT-inclusive and VAT-exclusive form, picks the VAT account
 * for a store, looks up the store that a supplier user represents, and spreads an order total over
 * VAT rates. All rate arithmetic goes through getPercentAsMultiplier and the DecimalUtils
 * strategies: MATH_MONEY_STRATEGY for sums, DEFAULT_DECIMAL_STRATEGY for prices. The supplier
 * lookups share getSupplierStores, which reads a preloaded cache inside an executor context and
 * scans every Store otherwise. The class holds no state, and every method is static.
 */
package resto.back.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.dao.LoadedAccountsStoresDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.ChainEdition;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

public class StoreUtil {

    @NotNull
    public static BigDecimal getSumWithoutNds(@NotNull BigDecimal fullSum, @NotNull BigDecimal ndsPercent) {
        // A zero rate returns the input as is, so no strategy rounding is applied in that case.
        if (ndsPercent.signum() == 0) {
            return fullSum;
        }
        // Divides by (1 + rate): for fullSum 120 at 20% the divisor is 1.20 and the result is 100,
        // rounded by the money strategy.
        return DecimalUtils.MATH_MONEY_STRATEGY.divide(fullSum, BigDecimal.ONE.add(getPercentAsMultiplier(ndsPercent)));
    }

    /**
     * Рассчитывает цену без НДС.
     */
    public static BigDecimal calculatePriceWithoutVat(@NotNull BigDecimal priceWithoutDiscount, @NotNull BigDecimal vatPercent) {
        // Works like getSumWithoutNds, except that rounding goes through DEFAULT_DECIMAL_STRATEGY
        // instead of the money strategy.
        if (vatPercent.signum() == 0) {
            return priceWithoutDiscount;
        }
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(priceWithoutDiscount,
                BigDecimal.ONE.add(getPercentAsMultiplier(vatPercent)));
    }

    @NotNull
    public static BigDecimal getSumWithNds(@NotNull BigDecimal sumWithoutNds, @NotNull BigDecimal ndsPercent) {
        if (ndsPercent.signum() == 0) {
            return sumWithoutNds;
        }
        // For 100 at 20% this multiplies by 1.20, giving 120 after money rounding.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(
                sumWithoutNds, BigDecimal.ONE.add(getPercentAsMultiplier(ndsPercent)));
    }

    /**
     * Рассчитывает цену с НДС по цене без НДС.
     */
    public static BigDecimal calculatePriceWithoutDiscount(@NotNull BigDecimal priceWithoutVat, @NotNull BigDecimal vatPercent){
        if(vatPercent.signum() == 0){
            return priceWithoutVat;
        }
        // Despite its name, this method adds VAT: it multiplies priceWithoutVat by (1 + rate)
        // under the default decimal strategy, and a zero rate returns the input.
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(priceWithoutVat,
                BigDecimal.ONE.add(getPercentAsMultiplier(vatPercent)));
    }

    /**
     * Переводит процент в множитель. 10.00 переводится в 0.1, а 5.75 переводится в 0.0575.
     */
    @NotNull
    public static BigDecimal getPercentAsMultiplier(@NotNull BigDecimal percent) {
        // movePointLeft only shifts the scale and never rounds, so 20 becomes exactly 0.20.
        return percent.movePointLeft(2);
    }

    /**
     * Возвращает сумму НДС по полной сумме (с НДС).
     */
    @NotNull
    public static BigDecimal getSumNds(@NotNull BigDecimal fullSum, @NotNull BigDecimal ndsPercent) {
        // Taking VAT as a difference means that net plus VAT always adds back to fullSum exactly,
        // even after the net was rounded; a zero rate gives zero.
        return fullSum.subtract(getSumWithoutNds(fullSum, ndsPercent));
    }

    /**
     * Возвращает сумму НДС по сумме без НДС.
     */
    @NotNull
    public static BigDecimal getSumNdsFromSumWithoutNds(@NotNull BigDecimal sumWithoutNds, @NotNull BigDecimal ndsPercent) {
        // Unlike getSumNds, this has no zero-rate shortcut: the result is sumWithoutNds times the
        // rate, rounded by the money strategy, so 100 at 20% gives 20.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(sumWithoutNds, getPercentAsMultiplier(ndsPercent));
    }

    /**
     * Возвращает признак, что для заданного склада используются себестоимости без НДС (задан счет НДС)
     *
     * @param store Склад (в сетевой редакции счет НДС берется из его подразделения {@link Store#getDepartment()})
     */
    public static boolean isUsingCostsWithoutNds(Store store) {
        // True whenever getNdsAccount finds an account, so it follows the same edition and store
        // rules.
        return getNdsAccount(store) != null;
    }

    /**
     * На какой счет можно писать Ндс.
     */
    public static Account getNdsAccount(Store store) {
        // A null store in the chain edition falls through to the cafe-wide account, and so does
        // every call outside the chain edition.
        if (store != null && EditionManager.INSTANCE.current() instanceof ChainEdition) {
            DepartmentEntity department = store.getDepartment();
            // Reads the department of the store without a check; a null accumulator here makes
            // isUsingCostsWithoutNds return false.
            return department.getVatAccumulator();
        } else {
            return CafeSetup.getCafe().getNdsAccount();
        }
    }

    /**
     * Возвращает склад поставщика. Если склад не найден или найдено больше одного склада, то exception!
     */
    @NotNull
    public static Store getSupplierStore(@NotNull User supplier) {
        // Resolves the EntityManager from the service locator and delegates to the two-argument
        // overload.
        return getSupplierStore(
                RestoServiceLocator.get(EntityManager.class), supplier);
    }

    /**
     * Возвращает склад поставщика. Если склад не найден или найдено больше одного склада, то exception!
     */
    @NotNull
    public static Store getSupplierStore(@NotNull EntityManager entityManager, @NotNull User supplier){
        Collection<Store> stores = getSupplierStores(entityManager, supplier);
        // Both zero matches and several matches throw, so a caller that may see a supplier without
        // a store should use tryGetSupplierStore.
        if (stores.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Expected one Store but was %d: %s", stores.size(), stores)
            );
        }
        return stores.iterator().next();
    }

    /**
     * Возвращает склад поставщика.
     * Если найденных складов больше одного - exception!
     */
    @Nullable
    public static Store tryGetSupplierStore(@NotNull User supplier) {
        return tryGetSupplierStore(RestoServiceLocator.get(EntityManager.class), supplier);
    }

    /**
     * Возвращает склад поставщика.
     * Если найденных складов больше одного - exception!
     */
    @Nullable
    public static Store tryGetSupplierStore(@NotNull EntityManager entityManager, @NotNull User supplier) {
        // A user that does not represent a store yields null before any lookup is done.
        if (!supplier.isRepresentsStore()) {
            return null;
        }
        Collection<Store> stores = getSupplierStores(entityManager, supplier);
        if (stores.isEmpty()) {
            return null;
        }
        // Only an ambiguous match throws; finding no store is reported as null.
        if (1 < stores.size()) {
            throw new IllegalArgumentException(
                    String.format("Expected one Store but was %d: %s", stores.size(), stores)
            );
        }
        return stores.iterator().next();
    }

    /**
     * Находит все склады, представляемых данным пользователем поставщика
     */
    @NotNull
    private static Collection<Store> getSupplierStores(@NotNull EntityManager entityManager, @NotNull User supplier) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        // Inside a read-write or read-only executor context, the LoadedAccountsStoresDao answer is
        // used and entityManager is not consulted. Outside a context, every Store is loaded and
        // filtered by its representative supplier.
        boolean needUseCache = executor.isInsideContext() || executor.isInsideReadonlyContext();
        Collection<Store> ret = needUseCache
                ? RestoServiceLocator.get(LoadedAccountsStoresDao.class).getStoresBySupplier(supplier)
                : entityManager.getAll(Store.class).stream()
                .filter(store -> supplier.equals(store.getRepresentativeSupplier()))
                .collect(Collectors.toList());

        return ret;
    }

    /**
     * Рассчитывает сумму нетто (товар + распределенный НДС) на каждую из заданных сумм НДС
     *
     * @param orderSum Общая сумма заказа (сумма нетто)
     * @param ndsSum   Разбивка по НДС
     * @return Сумма нетто в разбивке по НДС
     */
    @Nullable
    public static Map<BigDecimal, BigDecimal> calculateNdsNet(BigDecimal orderSum, Map<BigDecimal, BigDecimal> ndsSum) {

        // Null input gives null and empty input gives a new empty map; the distribution is only
        // computed for a non-empty map.
        if (ndsSum == null) {
            return null;
        }

        Map<BigDecimal, BigDecimal> ndsNet = new HashMap<>();
        if (ndsSum.isEmpty()) {
            return ndsNet;
        }

        // Нам нужно определить нетто на каждый НДС + PRECONDITION(не меньше чем ndsSum). Нет признаков того, что такое
        // распределение однозначно. Поэтому в данном случае делаем следующее: предполагаем, что товар был распределен на
        // разные НДС пропорционально цене, которую занимает каждый из НДС в общем НДС (ndsNetKey) и распределяем сумму
        // еще раз равномерно (DecimalUtils.distributeUniformly). Потом получившуюся сумму корректируем (distributeUniformly гарантирует
        // нам равенство, но не свойст "предполагаю, что товар был распределен..."
        BigDecimal[] ndsNetTemp = new BigDecimal[ndsSum.size()];
        // i ties each array slot to a map entry; both loops walk the same unmodified entrySet, so
        // slot k refers to the same VAT key in both passes.
        int i = 0;
        for (Map.Entry<BigDecimal, BigDecimal> ndsEntry : ndsSum.entrySet()) {
            // Each weight is the entry's VAT amount divided by its key taken as a multiplier,
            // with the VAT amount then added back; the weights only set the proportions for
            // distributeUniformly.
            BigDecimal ndsNetKey = DecimalUtils.MATH_MONEY_STRATEGY.divide(
                    ndsEntry.getValue(), StoreUtil.getPercentAsMultiplier(ndsEntry.getKey()));
            ndsNetTemp[i++] = ndsNetKey.add(ndsEntry.getValue());
        }

        // Splits orderSum over the weights so that the parts add up to orderSum.
        BigDecimal[] ndsNetTemp2 = DecimalUtils.distributeUniformly(ndsNetTemp, orderSum);
        i = 0;
        for (Map.Entry<BigDecimal, BigDecimal> ndsEntry : ndsSum.entrySet()) {
            // Subtracting the VAT amount from each share leaves the net part. A zero or negative
            // result means orderSum is too small for the given VAT sums, and the method throws
            // instead of returning a partial map.
            BigDecimal valueNdsNet = ndsNetTemp2[i++].subtract(ndsEntry.getValue());
            if (valueNdsNet.signum() <= 0)
                throw Exceptions.illegalArgument();

            ndsNet.put(ndsEntry.getKey(), valueNdsNet);
        }

        return ndsNet;
    }

    /**
     * Accepts a store when Store.DEPARTMENT_FUNCTION maps it to a member of departments; a store
     * whose department is outside the set is rejected.
     */
    public static Predicate<Store> createStorePredicate(Set<DepartmentEntity> departments) {
        Predicate<DepartmentEntity> departmentPredicate = Predicates.in(departments);
        return Predicates.compose(departmentPredicate, Store.DEPARTMENT_FUNCTION);
    }
}
