/*
 * Persisted, cached value that belongs to one CustomCategoryList through its categoryList field.
 * CustomCategoryList finds its values by applying FUNCTION_CATEGORY_LIST to every value and
 * comparing the result with itself.
 */
package resto.back.store;

import com.google.common.base.Function;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Значение списка дополнительных категорий.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomCategoryValue extends LocalizableNamePersistedEntity {

    /**
     * Maps a value to its list so Guava predicates can select values by list.
     */
    public static final Function<CustomCategoryValue, CustomCategoryList> FUNCTION_CATEGORY_LIST
            = new Function<CustomCategoryValue, CustomCategoryList>() {
        @Override
        public CustomCategoryList apply(CustomCategoryValue value) {
            return value.getCategoryList();
        }
    };

    /**
     * Список, к которому относится данное значение
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CustomCategoryList categoryList;

    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected CustomCategoryValue() {
        // An instance made here holds no list until one is assigned.
        this.categoryList = null;
    }

    public CustomCategoryValue(
            @org.jetbrains.annotations.NotNull CustomCategoryList categoryList,
            @org.jetbrains.annotations.NotNull String name) {
        // Every new value gets a fresh Guid.
        super(Guid.next(), name);
        this.categoryList = categoryList;
    }

    @org.jetbrains.annotations.NotNull
    public CustomCategoryList getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(@org.jetbrains.annotations.NotNull CustomCategoryList categoryList) {
        this.categoryList = categoryList;
    }
}
