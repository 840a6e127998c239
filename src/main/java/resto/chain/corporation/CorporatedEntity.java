/*
 * Abstract base for the nodes of an organisational tree, with the concrete node kinds listed for
 * XML binding. Each node stores a name, a description, an optional GLN and a link to its parent.
 * Every setter wraps its change in updating() and update(). Lookups walk the parent links upward:
 * getParentOfType finds the nearest ancestor of a class, getDepartment demands one, and
 * getFirstNotNullGlnEntity finds the nearest node with a GLN, starting at the node itself.
 * Subclasses must supply the after-save, after-update and after-delete hooks, while the
 * before-hooks do nothing by default.
 */
package resto.chain.corporation;

import com.google.common.base.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader=PersistedEntityLoader.class)
@DataClass
@XmlTransient
@XmlSeeAlso({
        CentralOffice.class
        , CentralStore.class
        , Corporation.class, Department.class
        , DepartmentEntity.class
        , JurPerson.class
        , Manufacture.class
        , OrgDevelopment.class
        , SalePoint.class
})
public abstract class CorporatedEntity extends PersistedEntity implements Named {

    @XmlElement
    @Updatable
    private String description = "";

    @XmlElement
    @Updatable
    private String name = "";

    @DefaultNull
    @Updatable
    @Nullable
    private String gln;

    // Written to XML as an ID reference to the parent element, not as a nested copy of it.
    @XmlElement
    @XmlIDREF
    @Updatable
    private CorporatedEntity parent;


    protected CorporatedEntity() {}

    // Both constructors leave parent null, so a new node is a root until setParent is called.
    protected CorporatedEntity(Guid id, String name) {
        super(id);
        this.name = name;
        this.parent = null;
    }

    protected CorporatedEntity(Guid id, LocalizedMessages resourceId) {
        super(id);
        // The message is resolved once, and the resulting string is stored as the name.
        this.name = LocalizationUtil.getMessage(resourceId);
        this.parent = null;
    }
 
    public void setDescription(String description) {
        // Every setter follows the same bracket: updating() before the field changes and update()
        // after it.
        updating();
        this.description = description;
        update();
    }
    
    public String getDescription() {
        return description;
    }

    /**
     * GLN код организации. Если здесь не установлен, GLN берется у родителей.
     */
    @Nullable
    public String getGln() {
        return gln;
    }

    /**
     * Установить GLN код организации.
     */
    public void setGln(@Nullable String gln) {
        updating();
        this.gln = gln;
        update();
    }

    /**
     * GLN код организации для юр. лица или вышестоящей сущности, либо null если GLN не
     * установлен ни для какой вышестоящей сущности.
     */
    @Nullable
    public String getFirstNotNullGln() {
        final CorporatedEntity corporatedEntity = getFirstNotNullGlnEntity();
        return corporatedEntity != null ? corporatedEntity.getGln() : null;
    }

    /**
     * Вышестоящая сущность с ненулевым кодом GLN или null, если GLN не
     * установлен ни для какой вышестоящей сущности.
     */
    @Nullable
    public CorporatedEntity getFirstNotNullGlnEntity() {
        // Starting at this means a node's own GLN wins over its ancestors' GLNs. For a department
        // without a GLN under a jur person that has one, the jur person is returned.
        CorporatedEntity entity = this;

        do {
            if (entity.getGln() != null) {
                return entity;
            }
            entity = entity.getParent();
        } while (entity != null);

        return null;
    }

    public void setParent(CorporatedEntity parentEntity) {
        updating();
        parent = parentEntity;
        update();
    }

    public CorporatedEntity getParent() {
		return parent;
	}
    
    @NotNull
    public DepartmentEntity getDepartment() {
    	// The search starts at the parent, so a DepartmentEntity with no department above it
    	// throws here instead of returning itself.
    	DepartmentEntity department = CorporatedEntity.this.getParentOfType(DepartmentEntity.class);
    	if (department == null) {
    		throw Exceptions.illegalState("Cannot get department for %s", this);
    	}
		return department;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        updating();
        this.name = name;
        update();
    }

    // No-op by default; subclasses may override it, and old carries the previous value.
    public void onBeforeDeleted(ByValue<? extends CorporatedEntity> old) {

    }

    public void onBeforeUpdated(ByValue<? extends CorporatedEntity> old) {

    }

    public abstract void onAfterSaved();

    public abstract void onAfterUpdated();

    public abstract void onAfterDeleted();

    // A missing parent is reported alone, and the method returns before the ancestor check, so a
    // root gets only one error.
    protected <T> void checkParents(ValidationInfo result, Class<T> clazz) {
    	String clazzName = clazz.getSimpleName();
    	if (getParent() == null) {
    		result.error(this + " must have parent", null);
    		return;
    	}
    	T tParent = getParentOfType(clazz);
    	if (tParent == null) {
    		result.error(this + " must have " + clazzName, null);
    	}
	}
    
    // Checks ancestors only, nearest first, never this. For a department under a jur person under
    // a corporation, Corporation.class skips the jur person and returns the corporation, and
    // CorporatedEntity.class returns the immediate parent.
    @Nullable
	@SuppressWarnings("unchecked")
    public <T> T getParentOfType(@NotNull Class<T> type) {
		CorporatedEntity parent = getParent();
    	while(parent != null) {
    		if (type.isInstance(parent)) {
    			return (T)parent;
    		}
    		parent = parent.getParent();
    	}
    	return null;
    }
	
    // Wraps getParentOfType in a Guava Function for use in collection transforms. It yields null
    // for an input without such an ancestor, and a null input throws NullPointerException.
    public static <T> Function<CorporatedEntity, T> getParentOfTypeFunction(
            @NotNull final Class<T> parentType) {
        return new Function<CorporatedEntity, T>() {
            @Nullable
            @Override
            public T apply(CorporatedEntity input) {
                return input.getParentOfType(parentType);
            }
        };
    }

}
