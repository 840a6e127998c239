/*
 * Imports products received from the franchise. The names, units, printing flags, sale price,
 * cooking place type, type, allergen groups and balance flag are always copied; modifiers,
 * category, VAT, containers, and scale with sizes only when the replication task carried those
 * fields, so a product sent only for reference keeps its local values there.
 */
package resto.franchise.importing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AllergenGroup;
import resto.back.store.Container;
import resto.back.store.MeasureUnit;
import resto.back.store.ModifierSchema;
import resto.back.store.Product;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.config.CookingPlaceType;
import resto.db.Guid;
import resto.franchise.ProductReplicatableField;
import resto.franchise.dto.ContainerDto;
import resto.franchise.dto.ProductDto;

/**
 * Maps a product DTO onto a local Product. update first copies the fields shared with product
 * groups through ProductTreeEntities, then the product-only fields, then three optional blocks
 * guarded by isReplicated. The helpers turn franchise ids into local entities or ids and drop ids
 * that do not resolve. They also rebuild containers so that existing local ones are reused.
 */
public class ProductImporter extends FranchiseEntityImporter<ProductDto, Product> {

    @NotNull
    private final FranchiseReplicationEntityUpdateContext context;

    public ProductImporter(@NotNull FranchiseImportEntityGenerator generator,
                           @NotNull FranchiseReplicationEntityUpdateContext context) {
        super(generator, Product.class);
        this.context = context;
    }

    @Override
    @NotNull
    protected Product create(@NotNull ProductDto dto) {
        return new Product(Guid.next(), dto.getType(), dto.getName(),
                generator.getEntityStrict(MeasureUnit.class, dto.getMainUnit()), dto.getNum());
    }

    @Override
    protected void update(@NotNull Product entity, @NotNull ProductDto dto) {
        // Category and VAT are passed in as flags. The shared helper sets the product category and
        // the tax category only when the sender replicated them.
        ProductTreeEntities.update(generator, entity, dto,
                context.isReplicated(ProductReplicatableField.CATEGORY),
                context.isReplicated(ProductReplicatableField.VAT));
        entity.setType(dto.getType());
        entity.setFullName(dto.getFullName());
        entity.setNameKitchen(dto.getNameKitchen());
        entity.setNameEnglish(dto.getNameEnglish());
        entity.setFullNameEnglish(dto.getFullNameEnglish());
        entity.setDescriptionEnglish(dto.getDescriptionEnglish());
        entity.setMainUnit(generator.getEntityStrict(MeasureUnit.class, dto.getMainUnit()));
        entity.setUnitWeight(dto.getUnitWeight());
        entity.setUnitCapacity(dto.getUnitCapacity());
        entity.setItemCategory(generator.getEntity(ProductItemCategory.class, dto.getItemCategory()));
        entity.setPrechequePrintable(dto.isPrechequePrintable());
        entity.setChequePrintable(dto.isChequePrintable());
        entity.setDefaultSalePrice(dto.getDefaultSalePrice());
        entity.setPlaceType(generator.getEntity(CookingPlaceType.class, dto.getPlaceType()));
        entity.setUseBalanceForSell(dto.isUseBalanceForSell());
        entity.setAllergenGroups(toAllergenGroups(dto.getAllergenGroups()));

        if (context.isReplicated(ProductReplicatableField.MODIFIERS)) {
            entity.setModifierSchema(generator.getEntity(ModifierSchema.class, dto.getModifierSchema()));
            // The existing modifiers are removed through a copy of the list, so removeModifiers
            // does not walk the collection it is emptying. The DTO bindings are then added, which
            // replaces the modifiers instead of merging them.
            entity.removeModifiers(new ArrayList<>(entity.getModifiers()));
            entity.addModifiers(ChoiceBindings.toBindings(generator, dto.getModifiers()));
        }
        if (context.isReplicated(ProductReplicatableField.CONTAINERS)) {
            entity.setContainers(toContainers(entity, dto.getContainers()));
            // This must come after setContainers, because findContainerId searches
            // product.getContainers() by franchise id. A null default container in the DTO sets
            // the default to null.
            entity.setDefaultContainerId(dto.getDefaultContainer() == null ? null : findContainerId(entity, dto.getDefaultContainer()));
        }
        if (context.isReplicated(ProductReplicatableField.SCALE_AND_SIZES)) {
            entity.setProductScale(generator.getEntity(ProductScale.class, dto.getProductScale()));
            entity.setDisabledProductSizes(toSizeIds(dto.getDisabledProductSizes()));
        }
    }

    /**
     * Resolves each franchise id to a local allergen group and drops ids that do not resolve. For
     * example, ids {a, b} with only a known give a one-element set. A null input gives null, not
     * an empty set.
     */
    private Set<AllergenGroup> toAllergenGroups(Set<UUID> ids) {
        if (ids == null) {
            return null;
        }
        Set<AllergenGroup> result = new HashSet<>();
        for (UUID id : ids) {
            AllergenGroup group = generator.getEntity(AllergenGroup.class, id);
            if (group != null) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Works like toAllergenGroups, but collects the local Guid of each resolved size instead of
     * the entity.
     */
    private Set<Guid> toSizeIds(Set<UUID> ids) {
        if (ids == null) {
            return null;
        }
        Set<Guid> result = new HashSet<>();
        for (UUID id : ids) {
            ProductSize size = generator.getEntity(ProductSize.class, id);
            if (size != null) {
                result.add(size.getId());
            }
        }
        return result;
    }

    /**
     * Контейнеры продукта: существующий локальный контейнер с тем же франчайзинговым идентификатором
     * обновляется, иначе создаётся новый.
     */
    @NotNull
    private static List<Container> toContainers(@NotNull Product product, @NotNull List<ContainerDto> dtos) {
        List<Container> result = new ArrayList<>();
        for (ContainerDto dto : dtos) {
            // The DTO id is compared with each container's franchise unique id, not its local id.
            // The loop does not stop at the first match, so if several containers match, the last
            // one is used.
            Guid franchiseId = Guid.fromUUID(dto.getId());
            Container container = null;
            for (Container existing : product.getContainers()) {
                if (franchiseId.equals(existing.getFranchiseUniqueId())) {
                    container = existing;
                }
            }
            // A new container gets a fresh local id. It stores the DTO id as its franchise unique
            // id, which later imports match on, and the DTO original id as its master id.
            if (container == null) {
                container = new Container(Guid.next(), dto.getNum(), dto.getName(), dto.getCount(),
                        dto.getContainerWeight(), dto.getFullContainerWeight());
                container.setFranchiseUniqueId(franchiseId);
                container.setFranchiseMasterId(Guid.fromUUID(dto.getOriginalId()));
            }
            // Every field is overwritten whether the container was found or created, so reused and
            // new containers end up in the same state.
            container.setNum(dto.getNum());
            container.setName(dto.getName());
            container.setCount(dto.getCount());
            container.setMinContainerWeight(dto.getMinContainerWeight());
            container.setMaxContainerWeight(dto.getMaxContainerWeight());
            container.setContainerWeight(dto.getContainerWeight());
            container.setFullContainerWeight(dto.getFullContainerWeight());
            container.setUseInFront(dto.isUseInFront());
            result.add(container);
        }
        // Only containers listed in the DTO reach the result, so a local container the sender no
        // longer lists is missing from the list passed to setContainers.
        return result;
    }

    /**
     * Returns the local id of the container whose franchise unique id equals the given id, or null
     * if none matches. Unlike ProductionOrderBlankImporter.findContainer, it does not accept a
     * local id.
     */
    private static Guid findContainerId(@NotNull Product product, @NotNull UUID franchiseId) {
        Guid guid = Guid.fromUUID(franchiseId);
        for (Container container : product.getContainers()) {
            if (guid.equals(container.getFranchiseUniqueId())) {
                return container.getId();
            }
        }
        return null;
    }
}
