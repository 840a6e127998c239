/*
 * Single persisted tree of products and groups, stored as a flat list of nodes that link to their
 * parents by id. It reports the ids of every image attached to any node, for WithSavedImage. It
 * also collects every product the tree refers to, together with the modifiers those products
 * declare. The list is final and returned live, so callers change the tree in place.
 */
package resto.back.store.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import resto.back.images.WithSavedImage;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.ChoiceBinding;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ExternalHierarchy extends PersistedEntity implements WithSavedImage {

    /**
     * Fixed id built from a constant name, so every lookup targets the same single record.
     */
    public static final Guid EXTERNAL_HIERARCHY_ID = Guid.named("ExternalHierarchy");

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final List<ExternalHierarchyTreeEntity> hierarchy = Lists.newArrayList();

    @Override
    public Set<Guid> getImageIds() {
        // Flattens the images of every node and keeps each image id once, since the result is a
        // Set.
        Set<Guid> result = getHierarchy().stream()
                .flatMap(hierarchyTreeEntity -> hierarchyTreeEntity.getImages().stream())
                .map(image -> image.getImage().getImageId()).collect(Collectors.toSet());

        return result;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalHierarchyTreeEntity> getHierarchy() {
        return hierarchy;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getAllProducts() {
        // First pass: only product nodes contribute; group nodes are skipped.
        Set<Product> products = Sets.newHashSet();
        for (ExternalHierarchyTreeEntity entity : getHierarchy()) {
            if (entity instanceof ExternalHierarchyProduct) {
                products.add(((ExternalHierarchyProduct) entity).getProduct());
            }
        }
        // Modifiers are collected in a separate set and merged only after the loop, so products is
        // not changed while it is being iterated.
        Set<Product> modifiers = Sets.newHashSet();
        for (Product product: products) {
            for (ChoiceBinding choiceBinding : product.getModifiers()) {
                // A single modifier is added as a Product; modifiers of modifiers are not
                // expanded, so only one level is collected.
                if (choiceBinding.isSingleModifier()) {
                    modifiers.add((Product) choiceBinding.getModifier());
                } else if (choiceBinding.isGroupModifier() && (choiceBinding.getChildModifiers() == null || choiceBinding.getChildModifiers().isEmpty())) {
                    ProductGroup productGroup = (ProductGroup) choiceBinding.getModifier();
                    modifiers.addAll(productGroup.getChildProducts());
                } else if (choiceBinding.isGroupModifier() && choiceBinding.getChildModifiers() != null) {
                    for (ChoiceBinding child : choiceBinding.getChildModifiers()) {
                        modifiers.add((Product) child.getModifier());
                    }
                }
            }
        }
        products.addAll(modifiers);

        return products;
    }
}
