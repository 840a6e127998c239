/*
 * A persisted additional-tax entity holding per-department activation, an optional order-type
 * filter, a percent table keyed by department and category, an account, and flags shaping the
 * calculation base. Every setter wraps its assignment in updating() and update(). Getters return
 * the live maps, so changes made through them skip that bracket. isEffectivelyActive and
 * getEffectivePercent are the read paths that turn this configuration into a yes/no and a rate.
 * FIELDS_MODIFIABLE_ON_RMS lists three fields found by reflection.
 */
package resto.back.localTax;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.sales.OrderType;
import resto.back.store.ProductCategory;
import resto.back.store.TaxCategory;
import resto.chain.corporation.Department;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.reflect.ReflectionUtil;

/**
 * Дополнительный налог.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class LocalTax extends LocalizableNamePersistedEntity {

    /**
     * These strings must match the field names declared below; renaming one of those fields
     * requires changing its string here.
     */
    private static final Field FIELD_INCLUDE_DISH_VAT_IN_CALCULATION_BASE = ReflectionUtil.getDeclaredField(LocalTax.class, "includeDishVatInCalculationBase");
    private static final Field FIELD_INCLUDED_LOCAL_TAXES = ReflectionUtil.getDeclaredField(LocalTax.class, "includedLocalTaxes");
    private static final Field FIELD_INCLUDED_IN_PRICE = ReflectionUtil.getDeclaredField(LocalTax.class, "includedInPrice");

    /**
     * Поля, которые можно редактировать на РМС.
     */
    static final List<Field> FIELDS_MODIFIABLE_ON_RMS = Collections.unmodifiableList(Arrays.asList(
            LocalTax.FIELD_INCLUDE_DISH_VAT_IN_CALCULATION_BASE,
            LocalTax.FIELD_INCLUDED_LOCAL_TAXES,
            LocalTax.FIELD_INCLUDED_IN_PRICE
    ));

    //1 - Список цехов, по которым действует дополнительный налог.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Department, Boolean> isActiveByDepartment = new HashMap<>();

    /**
     * Null means the tax is not limited by order type. An empty set means it applies to no order
     * type, because contains is then always false.
     */
    @Updatable
    @Nullable
    private Set<OrderType> orderTypes = null;

    //2 - Таблица процентов. По цеху/категории указывается действующий на эти позиции процент.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentProductCategoryKey, BigDecimal> percentByCategoryByDepartment = new HashMap<>();

    //3 - Счет.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account account;

    //4 - Признак "учитывать ндс в расчётной базе".
    @Updatable
    @DefaultBool(false)
    private boolean includeDishVatInCalculationBase = false;

    //5 - Карта, обрабатываемых дополнительных налогов вида    LocTax = true/false,
    // где LocTax - дополнительный налог
    //       true - учитывать его, false - не учитывать.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<LocalTax, Boolean> includedLocalTaxes = new HashMap<>();

    //6 - Признак "учитывать дополнительный налог в цене блюда".
    @Updatable
    @DefaultBool(false)
    private boolean includedInPrice;

    /**
     * Optional; null is also the declared default.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private TaxCategory taxCategory = null;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected LocalTax() {
        // The account is left null here despite its non-null annotation; only the three-argument
        // constructor sets it.
        this.account = null;
    }

    public LocalTax(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull String name,
            @org.jetbrains.annotations.NotNull Account account) {
        // The id and name are handled by the LocalizableNamePersistedEntity constructor.
        super(id, name);

        this.account = account;
    }

    /**
     * Stores the given map itself, so the caller's later changes to it show through this entity.
     */
    public void setIsActiveByDepartment(@org.jetbrains.annotations.NotNull Map<Department, Boolean> isActiveByDepartment) {
        updating();

        this.isActiveByDepartment = isActiveByDepartment;

        update();
    }

    /**
     * A department missing from the map counts as inactive. If orderTypes is null, the department
     * flag decides alone. Otherwise the order type must also be listed: active in D with
     * orderTypes containing T gives true, and with an empty orderTypes gives false.
     */
    public boolean isEffectivelyActive(@org.jetbrains.annotations.NotNull Department department, @org.jetbrains.annotations.NotNull OrderType orderType) {
        boolean result = isActiveByDepartment.getOrDefault(department, false);
        return orderTypes == null ? result : result && orderTypes.contains(orderType);
    }

    public void setOrderTypes(@Nullable Set<OrderType> orderTypes) {
        updating();

        this.orderTypes = orderTypes;

        update();
    }

    @Nullable
    public Set<OrderType> getOrderTypes() {
        return orderTypes;
    }


    /**
     * Returns zero at once when no key names this department. Otherwise it tries the exact
     * (department, category) key, then the (department, null) row. With the table {(D,null)=10,
     * (D,C1)=5}: C1 gives 5, C2 gives 10, and any other department gives 0. If the category is
     * null, both lookups use the same key.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getEffectivePercent(@org.jetbrains.annotations.NotNull Department department, @Nullable ProductCategory productCategory) {
        // This scans every key, so its cost grows with the size of the table, not just the number
        // of categories in one department.
        final boolean mapContainsDepartment = this.percentByCategoryByDepartment.keySet().stream().anyMatch(departmentProductCategoryKey -> {
            return department.equals(departmentProductCategoryKey.getDepartment());
        });

        if (!mapContainsDepartment) {
            return BigDecimal.ZERO;
        }

        BigDecimal result = percentByCategoryByDepartment.get(new DepartmentProductCategoryKey(department, productCategory));
        if (result == null) {
            result = percentByCategoryByDepartment.get(new DepartmentProductCategoryKey(department, null));
        }
        return result == null ? BigDecimal.ZERO : result;
    }//always @NotNull

    @org.jetbrains.annotations.NotNull
    public Map<DepartmentProductCategoryKey, BigDecimal> getPercentByCategoryByDepartment() {
        // Returns the live map; edits through it bypass the updating()/update() pair that the
        // setter provides.
        return percentByCategoryByDepartment;
    }//always @NotNull

    /**
     * The map is stored as given; its keys must be DepartmentProductCategoryKey values built with
     * the same department and category objects that lookups later use, since matching relies on
     * their equals.
     */
    public void setPercentByCategoryByDepartment(@org.jetbrains.annotations.NotNull Map<DepartmentProductCategoryKey, BigDecimal> percentByCategoryByDepartment) {
        updating();

        this.percentByCategoryByDepartment = percentByCategoryByDepartment;

        update();
    }

    @org.jetbrains.annotations.NotNull
    public Account getAccount() {
        return account;
    }//always @NotNull

    public void setAccount(@org.jetbrains.annotations.NotNull Account account) {
        updating();

        this.account = account;

        update();
    }

    public boolean isIncludeDishVatInCalculationBase() {
        return includeDishVatInCalculationBase;
    }

    public void setIncludeDishVatInCalculationBase(boolean includeDishVatInCalculationBase) {
        updating();

        this.includeDishVatInCalculationBase = includeDishVatInCalculationBase;

        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<LocalTax, Boolean> getIncludedLocalTaxes() {
        return includedLocalTaxes;
    }//always @NotNull

    /**
     * The stored map can reference other LocalTax instances, including ones whose value is false.
     */
    public void setIncludedLocalTaxes(@org.jetbrains.annotations.NotNull Map<LocalTax, Boolean> includedLocalTaxes) {
        updating();

        this.includedLocalTaxes = includedLocalTaxes;

        update();
    }

    public boolean isIncludedInPrice() {
        return includedInPrice;
    }

    public void setIncludedInPrice(boolean includedInPrice) {
        updating();

        this.includedInPrice = includedInPrice;

        update();
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    /**
     * Null clears the category, matching the field's default.
     */
    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        updating();

        this.taxCategory = taxCategory;

        update();
    }
}
