/*
 * Persists an accounting category of products with a code, a localizable name and a system flag.
 * It also carries franchise replication ids, which travel in XML as uniqueId, originalId and
 * masterId. Code and the system flag are changed through setters that bracket the assignment with
 * updating() and update(), while the franchise id setters assign directly. Whether a new category
 * is saved at once depends on which constructor is used.
 */
package resto.back.store;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

/**
 * Категория номенклатуры.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class AccountingCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode {
    /**
     * Категория для товаров
     */
    public static final String GOODS_CATEGORY_UUID_DATA = "goodsAccountingCategory";

    /**
     * Leaves code unset, so it must be assigned before the non-null contract of getCode holds.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountingCategory() {
        super();
    }

    /**
     * Конструктор с заданием кода и наименования
     * @param code код
     * @param name наименование
     */
    public AccountingCategory(String code, String name) {
        // Unlike the two constructors that take an id, this one does not call save(), so the
        // caller decides when the category is persisted.
        super(name);
        this.code = code;
    }

    public AccountingCategory(Guid id, String code, String name) {
        super(id, name);
        this.code = code;

        // Runs only after the code is set, so the first saved state already has both code and
        // name.
        save();
    }

    /**
     * Конструктор с заданием id, кода и наименования
     * @param id id
     * @param code код
     * @param resourceId resourceId наименования
     */
    public AccountingCategory(Guid id, LocalizedMessages resourceId, String code) {
        super(id, resourceId);
        this.code = code;

        // Saved only after the code is assigned. The argument order here puts the name resource
        // before the code, unlike the constructor above.
        save();
    }

    /**
     * Carries both the bean-validation and the JetBrains not-null annotations. Every constructor
     * except the no-argument one assigns it.
     */
    @NotNull
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private String code;

    /**
     * Defaults to false, so a category is non-system unless setSystem is called.
     */
    @Updatable
    @XmlElement
    private boolean system = false;

    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Read and written only through the deprecated accessors below.
     */
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Код категории
     * @return код
     */
    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    /**
     * Изменить код категории
     * @param code код
     */
    public void setCode(String code) {
        // updating() runs before the change and update() after it, the same order as in setSystem.
        updating();
        this.code = code;
        update();
    }

    /**
     * Является ли запись категории системной?
     *
     * @return истина, - если запись категории системная
     */
    public boolean isSystem() {
        return system;
    }

    /**
     * Изменить признак системности.
     *
     * @param system признак системности
     */
    public void setSystem(boolean system) {
        updating();
        this.system = system;
        update();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        // Assigns directly, without the updating()/update() pair used by setCode and setSystem,
        // and the same holds for the other franchise id setters.
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
