/*
 * Root cached persistent entity, loaded through PersistedEntityLoader, that holds settings shared
 * by all departments. It stores a main server address, a map of per-department overrides, and two
 * ExternalApiPaymentType references, one general and one used for discounts. It does not store its
 * own department set: getDepartments reads it from relatedType, and setDepartments ignores its
 * argument.
 */
package resto.front.card_processing.iikoCard5;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.payment.ExternalApiPaymentType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoCard5Settings extends PersistedEntity implements MultiDepartmentableEntity
{
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String mainServerAddress = "";

    /**
     * Keyed by department and starting as an empty HashMap; a department with no entry has no
     * IikoCard5DepartmentSettings here, and get returns null for it.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, IikoCard5DepartmentSettings> departmentSpecific = Maps.newHashMap();

    /**
     * getDepartments dereferences this field, so it must be set before that call; after the
     * no-argument constructor it stays null until the persistence layer fills it.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ExternalApiPaymentType relatedType;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ExternalApiPaymentType relatedTypeForDiscount;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard5Settings() {
    }

    public IikoCard5Settings(Guid id, @org.jetbrains.annotations.NotNull String mainServerAddress, @org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedType, @org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedTypeForDiscount) {
        super(id);
        this.mainServerAddress = mainServerAddress;
        this.relatedType = relatedType;
        this.relatedTypeForDiscount = relatedTypeForDiscount;
    }

    @org.jetbrains.annotations.NotNull
    public String getMainServerAddress() {
        return mainServerAddress;
    }

    public void setMainServerAddress(@org.jetbrains.annotations.NotNull String mainServerAddress) {
        this.mainServerAddress = mainServerAddress;
    }

    @org.jetbrains.annotations.NotNull
    public Map<DepartmentEntity, IikoCard5DepartmentSettings> getDepartmentSpecific() {
        return departmentSpecific;
    }

    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull Map<DepartmentEntity, IikoCard5DepartmentSettings> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    /**
     * The result follows relatedType alone, so replacing relatedType changes which departments
     * these settings apply to; relatedTypeForDiscount plays no part.
     */
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return relatedType.getDepartments();
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // departments are taken from the related payment type
    }

    @org.jetbrains.annotations.NotNull
    public ExternalApiPaymentType getRelatedType() {
        return relatedType;
    }

    /**
     * Also changes what getDepartments returns, because the department set is read through this
     * reference.
     */
    public void setRelatedType(@org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedType) {
        this.relatedType = relatedType;
    }

    @org.jetbrains.annotations.NotNull
    public ExternalApiPaymentType getRelatedTypeForDiscount() {
        return relatedTypeForDiscount;
    }

    public void setRelatedTypeForDiscount(@org.jetbrains.annotations.NotNull ExternalApiPaymentType relatedTypeForDiscount) {
        this.relatedTypeForDiscount = relatedTypeForDiscount;
    }
}
