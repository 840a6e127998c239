/*
 * Base class for exported store-document lines. It holds the store code and name plus department
 * and legal-entity details, and offers static helpers for ingredient breakdown and cost lookup.
 * setStore copies the store's code and name, then fills department and legal entity from the
 * store's department. On a non-chain server it then overwrites those fields with values from the
 * RMS hierarchy wherever that hierarchy has them. The static helpers share no state with the
 * instance fields; they read assembly charts and precomputed cost prices for a given date.
 */
package resto.transfer.documents;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeStoreKey;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.replication.ServerInstance;
import resto.utils.EvaluableDecimalValue;
import resto.utils.collect.AmountMap;

@DataClass
public class ExternalStoreDocumentItem extends ExternalDocumentItem {

    private String storeCode;// код счета, на котором произошло списание

    private String storeName;// имя счета, на котором произошло списание

    private String jurPersonINN;

    private String jurPersonName;

    private String departmentId; // код подразделения, к коюорому привязан счет.

    private String departmentName;

    /**
     * Either branch ends in the RMS fill. A null store therefore leaves storeCode and storeName
     * untouched and takes department data from the RMS hierarchy only.
     */
    protected void setStore(Store store) {
        if (store != null) {
            storeCode = store.getCode();
            storeName = store.getName();
            setDepatment(store);
        } else {
            fillDepartmentAndJurPersonInRMS();
        }
    }

    /**
     * The store's department is applied first and the RMS fill runs afterwards, so on a non-chain
     * server any non-null RMS department or legal entity replaces the store's values.
     */
    protected void setDepatment(Store store) {
        if (store != null) {
            fillDepartmentAndJurPerson(store.getDepartment());
        }
        fillDepartmentAndJurPersonInRMS();
    }

    /**
     * A null department leaves all fields unchanged. Unlike the Store overload, this one never
     * falls back to the RMS hierarchy.
     */
    protected void setDepatment(DepartmentEntity department) {
        if (department != null) {
            fillDepartmentAndJurPerson(department);
        }
    }

    private void fillDepartmentAndJurPerson(final @NotNull DepartmentEntity department) {
        departmentId = department.getDepartmentId();
        departmentName = department.getName();
        // If the hierarchy has no legal entity, jurPersonName and jurPersonINN keep whatever
        // values they held before.
        JurPerson jurPerson = CorporatedHierarchy.newInstanceFor(department).getJurPerson();
        if (jurPerson != null) {
            jurPersonName = jurPerson.getName();
            jurPersonINN = jurPerson.getInn();
        }
    }

    /**
     * On a chain server this does nothing, so only values set earlier remain.
     */
    protected void fillDepartmentAndJurPersonInRMS() {
        if (!ServerInstance.isChain()) {
            // The hierarchy is read inside an EntityManager transaction. Department and legal
            // entity are each copied only when present, so a missing part keeps its earlier
            // values.
            RestoServiceLocator.get(EntityManager.class).runTransacted((Runnable) () -> {
                CorporatedHierarchy corporatedHierarchy = CorporationService.getRMSCorporatedHierarchy();

                if (corporatedHierarchy.getDepartment() != null) {
                    departmentId = corporatedHierarchy.getDepartment().getDepartmentId();
                    departmentName = corporatedHierarchy.getDepartment().getName();
                }

                if (corporatedHierarchy.getJurPerson() != null) {
                    jurPersonName = corporatedHierarchy.getJurPerson().getName();
                    jurPersonINN = corporatedHierarchy.getJurPerson().getInn();
                }
            });
        }
    }

    /**
     * Метод для получения списка ингредиентов, в которых разложен продукт (с учетом разложения ингредиентов в полуфабрикаты).
     *
     * @param product      продукт, для которого необходима калькуляционная карта
     * @param amountFactor количество продукта, которое мы списываем
     * @param docDate      дата документа
     * @param store        счет на котором списываем
     * @return AmountMap ингредиентов, которые в сумме дадут списываемое количество продукта
     */
    protected static AmountMap<Product, BigDecimal> getIngredientsForStore(@NotNull Product product, @Nullable ProductSize productSize, @NotNull BigDecimal amountFactor, @NotNull Date docDate, @NotNull Store store) {
        //TODO перенести в выгрузку списания
        PreparedAssemblyChartTable preparedAssemblyChartTable = PreparedAssemblyChartTable.getInstance();
        // Picks the chart that applies at docDate. With no chart the result is an empty map rather
        // than null, so callers get no ingredients instead of an exception.
        PreparedAssemblyChart preparedAssemblyChart = preparedAssemblyChartTable.getByDate(product, docDate);
        return (preparedAssemblyChart == null ?
                AmountMap.newInstance() : preparedAssemblyChart.getProductsMap(store).getFor(productSize, amountFactor));
    }

    /**
     * Возвращает предрассчитанную себестоимость или ноль, если значение не предрассчитано
     */
    public static BigDecimal getEvaluatedCost(ProductSizeStoreKey key, Date date) {
        // The lookup is for a single-key set, so the returned map holds at most that key's value.
        final Map<ProductSizeStoreKey, EvaluableDecimalValue> costPrices = StoreService.getCostPricesByDateForPairs(Sets.newHashSet(key),
                date, false);
        // A key with no precomputed value yields zero, so callers cannot tell an unpriced product
        // from a zero cost.
        EvaluableDecimalValue evalCost = costPrices.get(key);
        if (evalCost != null) {
            return evalCost.toBigDecimal();
        } else {
            return BigDecimal.ZERO;
        }
    }

    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getJurPersonINN() {
        return jurPersonINN;
    }

    public void setJurPersonINN(String jurPersonINN) {
        this.jurPersonINN = jurPersonINN;
    }

    public String getJurPersonName() {
        return jurPersonName;
    }

    public void setJurPersonName(String jurPersonName) {
        this.jurPersonName = jurPersonName;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }
}
