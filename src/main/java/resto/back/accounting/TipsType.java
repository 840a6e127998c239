/*
 * Persisted, cached tip type with a localizable name, describing which departments may pick it,
 * which order service types it applies to and which payment types and accounts carry its tips.
 * Getters hand out unmodifiable views of the stored sets, while setters replace a whole set
 * between updating() and update(). The department methods required by MultiDepartmentableEntity
 * simply forward to the allowed departments. TipsService validates data before calling the
 * constructors or setters, and TipsTypeListener reacts to creation and updates.
 */
package resto.back.accounting;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderServiceType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Справочник созданных пользователем видов чаевых
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class TipsType extends LocalizableNamePersistedEntity implements MultiDepartmentableEntity {

    /**
     * Департаменты, в которых может быть выбран тип чаевых
     */
    @Nullable
    private Set<DepartmentEntity> allowedDepartments;

    /**
     * Типы обслуживания, к которым применяется данный тип чаевых
     */
    @NotNull
    private Set<OrderServiceType> orderServiceTypes = EnumSet.noneOf(OrderServiceType.class);

    /**
     * Информация и типах платежей, в который включаются чаевые данного типа
     * <br>
     * Обязательно должна быть минимум одна сущность
     */
    @NotNull
    private Set<TipsPaymentInfo> tipsPaymentInfos = new HashSet<>();

    /**
     * Because of the field defaults, an instance built this way reports empty service type and
     * payment info sets rather than null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected TipsType() { }

    public TipsType(Guid id,
                    @NotNull String name,
                    @Nullable Set<DepartmentEntity> allowedDepartments,
                    @NotNull Set<OrderServiceType> orderServiceTypes,
                    @NotNull Set<TipsPaymentInfo> tipsPaymentInfos)
    {
        super(id, name);
        // The caller's sets are stored as given, not copied, so later changes to them by the
        // caller show through the getters.
        this.allowedDepartments = allowedDepartments;
        this.orderServiceTypes = orderServiceTypes;
        this.tipsPaymentInfos = tipsPaymentInfos;
    }

    public TipsType(Guid id,
                    @NotNull LocalizedMessages resourceId,
                    @Nullable Set<DepartmentEntity> allowedDepartments,
                    @NotNull Set<OrderServiceType> orderServiceTypes,
                    @NotNull Set<TipsPaymentInfo> tipsPaymentInfos)
    {
        super(id, resourceId);
        this.allowedDepartments = allowedDepartments;
        this.orderServiceTypes = orderServiceTypes;
        this.tipsPaymentInfos = tipsPaymentInfos;
    }

    public TipsType(@NotNull String name,
                    @Nullable Set<DepartmentEntity> allowedDepartments,
                    @NotNull Set<OrderServiceType> orderServiceTypes,
                    @NotNull Set<TipsPaymentInfo> tipsPaymentInfos)
    {
        // Draws a fresh Guid; this is the constructor TipsService uses when it creates a new type.
        this(Guid.next(), name, allowedDepartments, orderServiceTypes, tipsPaymentInfos);
    }

    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        // A null field stays null instead of becoming an empty view, so callers can tell an unset
        // department list from an empty one.
        return allowedDepartments == null ? null : Collections.unmodifiableSet(allowedDepartments);
    }

    public void setAllowedDepartments(@Nullable Set<DepartmentEntity> allowedDepartments) {
        // Keep the assignment between updating() and update(); the other setters follow the same
        // order.
        updating();
        this.allowedDepartments = allowedDepartments;
        update();
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Returns the same view as getAllowedDepartments, including null.
        return getAllowedDepartments();
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        setAllowedDepartments(departments);
    }

    @NotNull
    public Set<OrderServiceType> getOrderServiceTypes() {
        return Collections.unmodifiableSet(orderServiceTypes);
    }

    public void setOrderServiceTypes(@NotNull Set<OrderServiceType> orderServiceTypes) {
        updating();
        this.orderServiceTypes = orderServiceTypes;
        update();
    }

    @NotNull
    public Set<TipsPaymentInfo> getTipsPaymentInfos() {
        // Read-only view; TipsTypeListener iterates it to bump payment type revisions.
        return Collections.unmodifiableSet(tipsPaymentInfos);
    }

    public void setTipsPaymentInfos(@Nullable  Set<TipsPaymentInfo> tipsPaymentInfos) {
        updating();
        this.tipsPaymentInfos = tipsPaymentInfos;
        update();
    }
}
