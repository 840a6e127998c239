/*
 * A persisted, franchise-replicable production order form that is valid over an inclusive date
 * range and belongs to a department and optionally a supplier. Its tabs, each with its own item
 * list, are stored together as XML in a single text column. Every date is stored through
 * DateUtils.copyDate, but the getters return the stored instance. Only the name, department and
 * supplier setters bracket their assignment with updating() and update(); the other setters assign
 * directly. The two getInternalBlankDepartment methods require the department to be set and throw
 * otherwise.
 */
package resto.chain.production;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Бланк производственного заказа.
 */
@EntityCachingPolicy(excludeFrom={"FRONT_FF", "FRONT_TS"})
@XmlRootElement
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductionOrderBlank extends PersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Дата начала действия бланка (включительно). 
     * */
    @NotNull
    @XmlElement
    @Updatable
    private @org.jetbrains.annotations.NotNull Date dateStart;
    
    /**
     * Свойство для доступа к дате начала действия бланка (включительно).
     * */
    public static final ComparableProperty<Date> DATE_START = new ComparableProperty<>("dateStart");
    
    /**
     * Дата окончания действия бланка (включительно). 
     * */
    @NotNull
    @XmlElement
    @Updatable
    private @org.jetbrains.annotations.NotNull Date dateEnd;
    
    /**
     * Дата, когда последний раз были внесены изменения. 
     * */
    @DefaultNull
    @Updatable
    private @Nullable Date dateChanged;
    
    /**
     * Комментарий. 
     * */
    @DefaultNull
    @Column(length=2000)
    @XmlElement
    @Updatable
    private @Nullable String comment;
    
    /**
     * Пользователь, создавший бланк.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable User userCreatedBlank;
    
    /**
     * Пользователь, изменивший бланк.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable User userChangedBlank;
    
    /**
     * Название бланка. 
     * */
    @DefaultNull
    @Updatable
    @XmlElement
    private @Nullable String blankName;
    
    /**
     * Подразделение.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @XmlIDREF
    private @Nullable DepartmentEntity department;

    // The string names the department field, so the field and this constant must be renamed
    // together.
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    
    /**
     * Поставщик.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @XmlTransient
    private @Nullable User supplier;

    /**
     * Контейнер со списками товаров вкладки.
     */
    @NotNull
    @Column(columnDefinition = "text")
    @Type( type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter( name = "className", value = "ProductionOrderBlank"), 
            @Parameter( name = "fieldName", value = "blankTabs")
        })
    @Updatable
    private @org.jetbrains.annotations.NotNull List<ProductionOrderBlankTab> blankTabs = new ArrayList<>(); 

    /**набор временных баз доставки для бланка поставщику*/
    @Updatable
    @DefaultNull
    private @Nullable OrderTimeLimit orderLimitTime;

    /**время в которое завершается формирования фиксированного заказа на определенную дату*/
    @Updatable
    @DefaultNull
    private @Nullable OrderTimeLimit orderEndTime;
    
    // для тиражирования

    @DefaultNull
    @XmlElement(name = "uniqueId")
    private @Nullable Guid franchiseUniqueId;
    
    // Kept only to satisfy the deprecated FranchiseReplicatableEntity accessors; it is still
    // written to XML as originalId.
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    private @Nullable Guid franchiseOriginalId;
    
    // The three franchise ids are changed only through their interface setters, which assign
    // directly without updating() or update().
    @DefaultNull
    @XmlElement(name = "masterId")
    private @Nullable Guid franchiseMasterId;

    /**
     * Создает пустой бланк производственного заказа для использования в Hibernate.
     */
    @ConstructorWithoutArgs
    public ProductionOrderBlank() {        
        // This leaves the @NotNull dates null, so getDateStart and getDateEnd return null until
        // the framework fills the fields.
        dateStart = null;
        dateEnd = null;
    }


    /**
     * Создает новый бланк производственного заказа.
     * 
     * @param id уникальный идентификатор бланка производственного заказа;
     * @param dateStart дата начала действия бланка;
     * @param dateEnd дата окончания действия бланка;
     */
    public ProductionOrderBlank(final @org.jetbrains.annotations.NotNull Guid id,
            final @org.jetbrains.annotations.NotNull Date dateStart,
            final @org.jetbrains.annotations.NotNull Date dateEnd)
    {
        // The base class receives the identity; the remaining fields keep their defaults, and
        // blankTabs starts as an empty list.
        super(id);

        // No check is made that dateStart is not after dateEnd, here or in the setters.
        this.dateStart = DateUtils.copyDate(dateStart);
        this.dateEnd = DateUtils.copyDate(dateEnd);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateStart() {
        // The stored Date is returned as is, so changing it through a caller changes this entity
        // without any setter being called.
        return dateStart;
    }


    @org.jetbrains.annotations.NotNull
    public Date getDateEnd() {
        return dateEnd;
    }


    @Nullable
    public Date getDateChanged() {
        return dateChanged;
    }


    public void setDateChanged(final @Nullable Date dateChanged) {
        // Null is accepted, and no other setter refreshes this value, so callers must set it
        // themselves after a change.
        this.dateChanged = DateUtils.copyDate(dateChanged);
    }


    @Nullable
    public String getComment() {
        return comment;
    }


    public void setComment(final @Nullable String comment) {
        // The length is not checked here, even though the column is declared with a length of
        // 2000.
        this.comment = comment;
    }


    // Unlike setBlankName, this setter does not call updating() or update(); setDateEnd behaves
    // the same way.
    public void setDateStart(final @org.jetbrains.annotations.NotNull Date dateStart) {
        this.dateStart = DateUtils.copyDate(dateStart);
    }


    public void setDateEnd(final @org.jetbrains.annotations.NotNull Date dateEnd) {
        this.dateEnd = DateUtils.copyDate(dateEnd);
    }

    @Nullable
    public String getBlankName() {
        return blankName;
    }

    public void setBlankName(@Nullable String name) {
        // The assignment sits between updating() and update(), which are inherited from
        // PersistedEntity; any new logic that changes the field must stay between the two calls.
        updating();
        blankName = name;
        update();
    }


    public void setDepartment(@Nullable DepartmentEntity department) {
        // This uses the same updating()/update() bracket as setBlankName;
        // getInternalBlankDepartmentId and getInternalBlankDepartmentName both depend on this
        // field being non-null.
        updating();
        this.department = department;
        update();
    }


    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }


    @Nullable
    public User getSupplier() {
        return supplier;
    }


    public void setSupplier(@Nullable User supplier) {
        // The supplier is @XmlTransient, so it is left out of XML output even though it is
        // updatable and persisted.
        updating();
        this.supplier = supplier;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderBlankTab> getBlankTabs() {
        // The live list is returned; tabs added or removed through it change the entity without
        // updating() being called.
        return blankTabs;
    }


    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }


    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }


    @Deprecated
    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }


    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }


    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }


    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @org.jetbrains.annotations.NotNull
    public UUID getInternalBlankDepartmentId() {
        // The department's Guid is converted with toUUID. For example, a blank with no department
        // throws a RuntimeException whose message embeds this blank's string form.
        if (department != null) {
            return department.getId().toUUID();
        } else {
            throw new RuntimeException(String.format("DepartmentEntity of ProductionOrderBlank %s must not be null", this));
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getInternalBlankDepartmentName() {
        // This follows the same rule as getInternalBlankDepartmentId: it returns the department's
        // name, or throws if no department is set.
        if (department != null) {
            return department.getName();
        } else {
            throw new RuntimeException(String.format("DepartmentEntity of ProductionOrderBlank %s must not be null", this));
        }
    }

    @Override
    public String toStringOverride() {
        // The output is the base class string followed by this class's fields in braces.
        // Department and supplier are shown by name, or the text "null" when absent. Tabs, users
        // and franchise ids are left out.
        return String.format(
                "%s {%s}",
                super.toStringOverride(),
                MoreObjects.toStringHelper(this)
                   .add("dateStart", dateStart)
                   .add("dateEnd", dateEnd)
                   .add("dateChanged", dateChanged)
                   .add("comment", comment)
                   .add("name", blankName)
                   .add("department", department == null ? "null" : department.getName())
                   .add("supplier", supplier == null ? "null" : supplier.getName())
                   .add("orderLimitTime", orderLimitTime)
                   .add("orderEndTime", orderEndTime)
                   .toString());
    }
}
