/*
 * Holds a cached, persisted concept entity: a localizable name plus a code and a list of product
 * groups. Shared Guava helpers read the code and test whether an entity or bare id is the
 * predefined NO_CONCEPTION id. Both setters follow the same order: updating() is called, then the
 * field is assigned, then update() is called.
 */
package resto.config;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.back.store.ProductGroup;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

/**
 * Концепция.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Conception extends LocalizableNamePersistedEntity implements WithCode {
    public static final Function<Conception,String> FUNCTION_CODE = new Function<Conception, String>() {
        @Override
        public String apply(Conception from) {
            return from.getCode();
        }
    };

    /**
     * Null also counts as no concept, so filters drop missing references as well as the predefined
     * placeholder.
     */
    public static final Predicate<Conception> PREDICATE_IS_NO_CONCEPTION = new Predicate<Conception>() {
        @Override
        public boolean apply(Conception input) {
            // The test compares ids rather than using equals, so any instance that carries the
            // NO_CONCEPTION id matches.
            return input == null || input.getId().equals(PredefinedGuids.NO_CONCEPTION.getId());
        }
    };

    public static final Predicate<Guid> PREDICATE_ID_IS_NO_CONCEPTION = new Predicate<Guid>() {
        @Override
        public boolean apply(Guid input) {
            // This is the same check applied to a bare id, for callers that hold only a Guid.
            return input == null || input.equals(PredefinedGuids.NO_CONCEPTION.getId());
        }
    };

    /**
     *  Код
     */
    @Updatable
    private String code;

    /**
     * Группы товаров, в рамках данной концепции.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private List<ProductGroup> productGroups = new ArrayList<>();

    @SuppressWarnings("UnusedDeclaration")
    protected Conception() {}

    public Conception(Guid id, String code, String name) {
        super(id, name);
        this.code = code;
        // Only this constructor calls save(); the constructor that takes a localized resource id
        // below leaves that step to the caller.
        save();
    }

    public Conception(Guid id, LocalizedMessages resourceId, String code) {
        super(id, resourceId);

        this.code = code;
    }

    /**
     * Возвращает группы товаров, в рамках данной концепции.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductGroup> getProductGroups() {
        // This returns the field itself, so edits made through the returned list skip the
        // updating()/update() pair that setProductGroups performs.
        return productGroups;
    }

    public void setProductGroups(@org.jetbrains.annotations.NotNull List<ProductGroup> productGroups) {
        // updating() runs before the assignment and update() after it; keep that order when adding
        // more updatable fields.
        updating();
        this.productGroups = productGroups;
        update();
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }



}
