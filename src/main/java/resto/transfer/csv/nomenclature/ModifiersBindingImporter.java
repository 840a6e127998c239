/*
 * Imports modifier bindings for existing nomenclature elements from CSV rows in
 * ModifiersBindingFormat, matching each row to an element by product code. Rows are resolved
 * against non-deleted element copies indexed by FUNCTION_NUM, and an unknown code fails rather
 * than creating anything. The first time an element is resolved, its old modifiers are cleared and
 * it is remembered in updatedProducts, so later rows for the same element add to a fresh set. The
 * importer is its own assistant and holds currentBinding through a package-private setter and a
 * public getter.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.Field;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class ModifiersBindingImporter extends AbstractImporter<ProductTreeEntity, String, ModifiersBindingImporter> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ChoiceBinding currentBinding;

    /**
     * Elements whose modifiers were already cleared during this importer's lifetime; membership
     * depends on ProductTreeEntity equality.
     */
    private final Set<ProductTreeEntity> updatedProducts = Sets.newHashSet();

    public ModifiersBindingImporter() {
        this(RestoServiceLocator.get(EntityManager.class));
    }

    protected ModifiersBindingImporter(@NotNull EntityManager entityManager) {
        super(ProductTreeEntity.class,
                ImmutableList.copyOf(ModifiersBindingFormat.values()),
                ProductTreeEntity.FUNCTION_NUM,
                LocalizationUtil.getMessage(RestoServerResources.ModifiersDishes),
                LocalizationUtil.getMessage(RestoServerResources.ImportBindingsModifiers),
                "modifiers",
                entityManager);
    }


    @NotNull
    @Override
    protected ProductTreeEntity getOrCreateEntity(Map<Field, String> fieldValues) {
        ProductTreeEntity entity = super.getOrCreateEntity(fieldValues);
        // Validate.notNull throws a NullPointerException here, so no null entity reaches the
        // clearing step.
        Validate.notNull(entity);
        // existing bindings are dropped once per product, the first time it occurs in the import
        if (updatedProducts.add(entity)) {
            entity.clearModifiers();
        }
        return entity;
    }

    @Override
    protected String getKey(Map<Field, String> fieldValues) {
        // The raw product code is the key, the same kind of value FUNCTION_NUM extracts from
        // existing elements in the constructor.
        return
                fieldValues.get(ModifiersBindingFormat.PRODUCT_CODE);
    }

    @Override
    protected Product createNewEntity(String key, Map<Field, String> fieldValues) {
        // Bindings never create products: an unknown code throws with a localized message that
        // includes the key.
        throw Exceptions.illegalArgument(
                LocalizationUtil.getMessage(RestoServerErrors.ElementWasNotFoundWithPartNumberNomenclature), key);
    }

    @Override
    @NotNull
    protected Iterable<ProductTreeEntity> getExistingEntities() {
        // Deleted elements are excluded, so their codes behave as unknown.
        return getEntityManager().getAllNotDeletedCopy(ProductTreeEntity.class);
    }

    @Override
    protected ModifiersBindingImporter getAssistant() {
        return this;
    }

    void setCurrentBinding(ChoiceBinding binding) {
        this.currentBinding = binding;
    }

    public ChoiceBinding getCurrentBinding() {
        return currentBinding;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public void clearExisting() {
        Iterable<ProductTreeEntity> productTreeEntities = getExistingEntities();
        for (ProductTreeEntity productTreeEntity : productTreeEntities) {
            productTreeEntity.clearModifiers();
        }
        // Iterables.size walks the returned iterable a second time just to count it.
        LOG.info(String.format("Cleared modifier bindings for %d nomenclature elements.",
                Iterables.size(productTreeEntities)));
    }
}
