/*
 * Persistent, root-cached classification of alcohol products, keyed by a code and tied to a
 * required AlcoholClassGroup, with a localizable name kept by the base class. The short
 * constructor builds the id from the class name and code, then delegates to the full constructor,
 * which wraps the name with an optional resource id. The no-argument constructor serves loading
 * and leaves required fields null until they are filled. Three optional franchise ids, all null by
 * default, carry the FranchiseReplicatableEntity state.
 */
package resto.back.store.alcohol;

import com.google.common.base.Function;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.WithCode;

/**
 * Класс (класификация) алкогольных продуктов
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class AlcoholClass extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode {

    /**
     * Guava Function that maps an instance to its code, for places that take a Guava Function
     * rather than a method reference, such as indexing classes by code.
     */
    public static final Function<AlcoholClass, String> FUNCTION_CODE = (AlcoholClass alcoholClass) -> alcoholClass.getCode();

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private String code;

    @DefaultNull
    @Updatable
    private String description;

    @Updatable
    @org.jetbrains.annotations.NotNull
    private AlcoholClassGroup alcoholClassGroup;

    /*Информация о том, импортирована ли группа из франчайзого справочника*/
    //uniqueId
    @Nullable
    @DefaultNull
    private Guid franchiseUniqueId;

    //original id
    @Nullable
    @Deprecated
    @DefaultNull
    private Guid franchiseOriginalId;

    //Id копии в KL - если сущность переносится вверх
    @Nullable
    @DefaultNull
    private Guid franchiseMasterId;

    /**
     * Конструктор, используемый для rDB
     */
    @ConstructorWithoutArgs
    protected AlcoholClass() {
        // Loading fills these afterwards; until then getCode and getAlcoholClassGroup return null
        // despite their NotNull annotations.
        code = null; // required
        alcoholClassGroup = null; // required
    }

    public AlcoholClass(@org.jetbrains.annotations.NotNull String code, @org.jetbrains.annotations.NotNull String name,
                        @org.jetbrains.annotations.NotNull AlcoholClassGroup alcoholClassGroup) {
        // The id comes from Guid.named on the simple class name joined to the code, so code "A1"
        // gives the name "AlcoholClassA1"; the resource id is null, so the name is stored without
        // a localization key.
        this(Guid.named(AlcoholClass.class.getSimpleName() + code), code, name, null, alcoholClassGroup);
    }

    public AlcoholClass(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String code,
                        @org.jetbrains.annotations.NotNull String name, @Nullable String nameResourceId,
                        @org.jetbrains.annotations.NotNull AlcoholClassGroup alcoholClassGroup) {
        // The name and its optional resource id become one LocalizableValue held by the base
        // class, which getName reads back.
        super(id, new LocalizableValue(nameResourceId, name));
        this.code = code;
        this.alcoholClassGroup = alcoholClassGroup;
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@org.jetbrains.annotations.NotNull String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @org.jetbrains.annotations.NotNull
    public AlcoholClassGroup getAlcoholClassGroup() {
        return alcoholClassGroup;
    }

    public void setAlcoholClassGroup(@org.jetbrains.annotations.NotNull AlcoholClassGroup alcoholClassGroup) {
        this.alcoholClassGroup = alcoholClassGroup;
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
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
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

    @Override
    protected String toStringOverride() {
        // getClass is used, so a subclass prints its own simple name; for code "A1" the result
        // reads "AlcoholClass[A1, " followed by the name and "]".
        return String.format("%s[%s, %s]", getClass().getSimpleName(), getCode(), getName());
    }
}
