/*
 * Cached reference entity with a localizable name that configures an aggregator commission for one
 * order type. It holds the account to post to, the departments it covers, an optional aggregator
 * time zone id, dated percentage values and an active flag. Every setter wraps its assignment in
 * updating() and update(), while constructors assign fields directly without those calls. The
 * departments and values getters return read-only views over the stored collections, not copies. A
 * null collection stays null rather than becoming empty.
 */
package resto.back.accounting;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Тип комиссии агрегатора.
 * Задаёт для типа заказа счёт и список значений процента комиссии по датам.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AggregatorCommissionType extends LocalizableNamePersistedEntity implements MultiDepartmentableEntity {

    /**
     * Null is kept distinct from an empty set, and getDepartments passes the null through
     * unchanged.
     */
    @Updatable
    @Nullable
    private Set<DepartmentEntity> departments;

    @Updatable
    @NotNull
    private OrderType orderType;

    @Updatable
    @NotNull
    private Account account;

    /**
     * Kept as a raw string id; nothing in this class parses or checks it.
     */
    @Updatable
    @Nullable
    private String aggregatorTimeZoneId;

    /**
     * Each element applies from its own dateFrom onward. This class neither sorts the list nor
     * checks dates for duplicates.
     */
    @Updatable
    @Nullable
    private List<AggregatorCommissionValue> values;

    @Updatable
    private boolean active;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AggregatorCommissionType() {
        // do nothing
    }

    public AggregatorCommissionType(@NotNull Guid id,
                                    @NotNull String name,
                                    @Nullable Set<DepartmentEntity> departments,
                                    @NotNull OrderType orderType,
                                    @NotNull Account account,
                                    @Nullable String aggregatorTimeZoneId,
                                    @Nullable List<AggregatorCommissionValue> values,
                                    boolean active) {
        super(id, name);
        this.departments = departments;
        this.orderType = orderType;
        this.account = account;
        this.aggregatorTimeZoneId = aggregatorTimeZoneId;
        this.values = values;
        this.active = active;
    }

    /**
     * Same as the first constructor, except the name comes from a localized resource instead of a
     * literal string.
     */
    public AggregatorCommissionType(Guid id,
                                    @NotNull LocalizedMessages resourceId,
                                    @Nullable Set<DepartmentEntity> departments,
                                    @NotNull OrderType orderType,
                                    @NotNull Account account,
                                    @Nullable String aggregatorTimeZoneId,
                                    @Nullable List<AggregatorCommissionValue> values,
                                    boolean active) {
        super(id, resourceId);
        this.departments = departments;
        this.orderType = orderType;
        this.account = account;
        this.aggregatorTimeZoneId = aggregatorTimeZoneId;
        this.values = values;
        this.active = active;
    }

    /**
     * Generates a fresh id with Guid.next() and delegates to the literal-name constructor.
     */
    public AggregatorCommissionType(@NotNull String name,
                                    @Nullable Set<DepartmentEntity> departments,
                                    @NotNull OrderType orderType,
                                    @NotNull Account account,
                                    @Nullable String aggregatorTimeZoneId,
                                    @Nullable List<AggregatorCommissionValue> values,
                                    boolean active) {
        this(Guid.next(), name, departments, orderType, account, aggregatorTimeZoneId, values, active);
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        // The view blocks callers from adding or removing elements. It still shows any later
        // change made to the set that was passed in, because that set is not copied.
        return departments == null ? null : Collections.unmodifiableSet(departments);
    }

    /**
     * Every setter follows the same order: updating(), then the assignment, then update(). A new
     * field needs the same bracket to take part in the entity's update handling.
     */
    @Override
    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        updating();
        this.departments = departments;
        update();
    }

    @NotNull
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(@NotNull OrderType orderType) {
        updating();
        this.orderType = orderType;
        update();
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@NotNull Account account) {
        updating();
        this.account = account;
        update();
    }

    @Nullable
    public String getAggregatorTimeZoneId() {
        return aggregatorTimeZoneId;
    }

    public void setAggregatorTimeZoneId(@Nullable String aggregatorTimeZoneId) {
        updating();
        this.aggregatorTimeZoneId = aggregatorTimeZoneId;
        update();
    }

    @Nullable
    public List<AggregatorCommissionValue> getValues() {
        return values == null ? null : Collections.unmodifiableList(values);
    }

    /**
     * Replaces the whole list. Editing an AggregatorCommissionValue in place through its own
     * setters goes around updating() and update().
     */
    public void setValues(@Nullable List<AggregatorCommissionValue> values) {
        updating();
        this.values = values;
        update();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        updating();
        this.active = active;
        update();
    }
}
