/*
 * A product item category reference entity with a code, name, short name, system flag and
 * franchise replication ids. It is persisted, cached and XML-serialized. The static
 * getDefaultCategoryId maps a product's type to one of two predefined category ids, goods or
 * service, and returns null for any other type. Code, name and short name are marked Updatable.
 * The system flag is set only through the constructor or setIsSystem.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.Named;
import resto.utils.WithCode;

/**
 * Товарная категория
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
@SuppressWarnings({ "UnusedDeclaration" })
public class ProductItemCategory extends PersistedEntity implements WithCode, Named, FranchiseReplicatableEntity {
    // Used only to warn about product types that have no category.
    private static final Logger LOG = Logger.getLogger(ProductItemCategory.class);

    /**
     * Получить идентификатор категории товара для продукта.
     *
     * @param product продукт
     * @return Идентификатор категории товара.
     * Может вернуть {@code null}, если для данного продукта нельзя определить категорию.
     */
    @Nullable
    public static Guid getDefaultCategoryId(@NotNull Product product) {
        // Declared final without a value, so the compiler requires every switch branch to assign
        // it exactly once.
        final Guid defaultCategoryId;

        // Switching on a null type throws NullPointerException, so the product must have a type.
        switch (product.getType()) {
            // Dish, prepared, modifier and goods types all map to the predefined goods category.
            case DISH:
            case PREPARED:
            case MODIFIER:
            case GOODS:
                defaultCategoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getId();
                break;

            // For example, a product of type RATE gets the predefined service category id.
            case SERVICE:
            case RATE: // Тариф
                defaultCategoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId();
                break;

            // Any other type yields null with a warning, so callers must handle a missing
            // category.
            default:
                defaultCategoryId = null;
                LOG.warn(String.format("Can't map Product %s with type '%s' to product item category", product.getId(), product.getType()));
                break;
        }

        return defaultCategoryId;
    }

    /**
     * Код
     */
    @Updatable
    @XmlElement
    @NotNull
    private String code;

    /**
     * Наименование
     */
    @Updatable
    @XmlElement
    @NotNull
    private String name;

    /**
     * Краткое наименование
     */
    @Updatable
    @XmlElement
    @NotNull
    private String shortName;

    /**
     * Является ли категория системной
     */
    @XmlElement
    private boolean system;

    // The XML element names differ from the field names: this one is uniqueId, and the next two
    // are originalId and masterId.
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    // Deprecated, yet its getter and setter still implement FranchiseReplicatableEntity.
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    // For persistence and XML loading; the NotNull fields stay null until filled, for example by
    // unmarshalling.
    @ConstructorWithoutArgs
    public ProductItemCategory() {
        code = null;
        name = null;
        shortName = null;
    }

    // Main constructor; all text fields are required to be non-null.
    public ProductItemCategory(@NotNull Guid id,
                               @NotNull String code,
                               @NotNull String name,
                               @NotNull String shortName,
                               boolean system)
    {
        super(id);
        this.code = code;
        this.name = name;
        this.shortName = shortName;
        this.system = system;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@NotNull String code) {
        this.code = code;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getShortName() {
        return shortName;
    }

    public void setShortName(@NotNull String shortName) {
        this.shortName = shortName;
    }

    public boolean isSystem() {
        return system;
    }

    // The setter is named setIsSystem although the getter is isSystem.
    public void setIsSystem(boolean isSystem) {
        this.system = isSystem;
    }

    // Replication id accessors only store and return the given value, and null is allowed.
    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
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

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
