/*
 * Builds the set of replication DTOs that carry reference data out to the chain, and turns
 * received DTOs back into entities. collectEntities keeps the products, groups, production blanks
 * and menu templates whose ids were requested. The collectEntitiesBy overloads then walk each
 * one's dependencies (parent groups, categories, modifiers, assembly chart ingredients, scales)
 * into one shared HashSet. Scales and sizes go into a single ProductScaleCollector for the whole
 * walk and are added to the set only at the end. The import methods register one importer per DTO
 * class in a generator and then pass every DTO to it inside one transaction.
 */
package resto.franchise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.AllergenGroup;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeFactors;
import resto.back.store.ProductTreeEntity;
import resto.chain.menu.MenuTemplate;
import resto.chain.production.ProductionOrderBlank;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.franchise.dto.AccountingCategoryDto;
import resto.franchise.dto.AlcoholClassDto;
import resto.franchise.dto.AlcoholClassGroupDto;
import resto.franchise.dto.AllergenGroupDto;
import resto.franchise.dto.AssemblyChartDto;
import resto.franchise.dto.CookingPlaceTypeDto;
import resto.franchise.dto.MeasureUnitDto;
import resto.franchise.dto.MenuTemplateDto;
import resto.franchise.dto.ModifierSchemaDto;
import resto.franchise.dto.OuterEconomicActivityNomenclatureCodeDto;
import resto.franchise.dto.OutgoingInvoiceDto;
import resto.franchise.dto.PeriodScheduleDto;
import resto.franchise.dto.PriceCategoryDto;
import resto.franchise.dto.ProductCategoryDto;
import resto.franchise.dto.ProductDto;
import resto.franchise.dto.ProductGroupDto;
import resto.franchise.dto.ProductItemCategoryDto;
import resto.franchise.dto.ProductScaleDto;
import resto.franchise.dto.ProductSizeDto;
import resto.franchise.dto.ProductionOrderBlankDto;
import resto.franchise.dto.ProductionOrderDocumentDto;
import resto.franchise.dto.ReplicationEntityDto;
import resto.franchise.dto.TaxCategoryDto;
import resto.franchise.importing.AccountingCategoryImporter;
import resto.franchise.importing.AlcoholClassGroupImporter;
import resto.franchise.importing.AlcoholClassImporter;
import resto.franchise.importing.AllergenGroupImporter;
import resto.franchise.importing.AssemblyChartImporter;
import resto.franchise.importing.CookingPlaceTypeImporter;
import resto.franchise.importing.FranchiseEntityUpdateContext;
import resto.franchise.importing.FranchiseImportEntityGenerator;
import resto.franchise.importing.FranchiseReplicationEntityUpdateContext;
import resto.franchise.importing.MeasureUnitImporter;
import resto.franchise.importing.MenuTemplateImporter;
import resto.franchise.importing.ModifierSchemaImporter;
import resto.franchise.importing.OuterEconomicActivityNomenclatureCodeImporter;
import resto.franchise.importing.OutgoingInvoiceImporter;
import resto.franchise.importing.PeriodScheduleImporter;
import resto.franchise.importing.PriceCategoryImporter;
import resto.franchise.importing.ProductCategoryImporter;
import resto.franchise.importing.ProductGroupImporter;
import resto.franchise.importing.ProductImporter;
import resto.franchise.importing.ProductItemCategoryImporter;
import resto.franchise.importing.ProductScaleImporter;
import resto.franchise.importing.ProductSizeImporter;
import resto.franchise.importing.ProductionOrderBlankImporter;
import resto.franchise.importing.ProductionOrderDocumentImporter;
import resto.franchise.importing.TaxCategoryImporter;
import resto.front.AbstractChoiceBinding;

public class FranchiseExchangeService {

    /**
     * Возвращает список записей, используемых для выгрузки справочников в сеть.
     */
    public static Collection<ReplicationEntityDto> collectEntities(
            @NotNull Collection<Guid> guids,
            @NotNull Collection<ProductReplicatableField> productFields,
            @NotNull Collection<ProductGroupReplicatableField> groupFields) {
        // A Set, so the same DTO reached along several paths is stored once. The early-return
        // checks in the collectEntitiesBy overloads also depend on the equals and hashCode of the
        // DTO classes.
        Set<ReplicationEntityDto> data = new HashSet<>();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // One collector serves every root entity, so a scale shared by many products gives a
        // single scale DTO and a single DTO per size.
        ProductScaleCollector scaleCollector = new ProductScaleCollector();

        //Выгружаем только те продукты, которые указаны в списке guids.
        em.getAll(Product.class)
                .stream()
                .filter(p -> guids.contains(p.getId()))
                .forEach(product -> collectEntitiesBy(data, product, scaleCollector, productFields, groupFields));

        //Всё аналогично с группами
        em.getAll(ProductGroup.class)
                .stream()
                .filter(p -> guids.contains(p.getId()))
                .forEach(productGroup -> collectEntitiesBy(data, productGroup, scaleCollector, groupFields));

        //Заготовки тоже
        em.getAll(ProductionOrderBlank.class)
                .stream()
                .filter(p -> guids.contains(p.getId()))
                .forEach(blank -> collectEntitiesBy(data, blank, scaleCollector, productFields));

        //Меню тоже
        em.getAll(MenuTemplate.class)
                .stream()
                .filter(t -> guids.contains(t.getId()))
                .forEach(menuTemplate -> collectEntitiesBy(data, menuTemplate, scaleCollector, productFields));

        // Scales and sizes are appended only after all four walks have finished. Reading the
        // collector earlier would miss scales registered by later products, blanks or menus.
        data.addAll(scaleCollector.getScalesDto());
        data.addAll(scaleCollector.getSizesDto());

        // The result comes from a HashSet, so callers must not depend on any order of the DTOs.
        return data;
    }

    /**
     * Adds a group, the references it always carries and the optional ones selected by fields,
     * then climbs to its parent. A null parent ends the climb at the root. scaleCollector is only
     * passed along here.
     */
    private static void collectEntitiesBy(@NotNull Set<ReplicationEntityDto> data,
                                          @Nullable ProductGroup productGroup,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductGroupReplicatableField> fields) {
        if (productGroup == null)
            return;

        final ProductGroupDto productGroupDto = new ProductGroupDto(productGroup, fields);
        // When the group is already present, its ancestors were added on the first visit, so
        // returning here also stops the climb early.
        if (data.contains(productGroupDto))
            return; //данная группа уже есть в выгрузке

        data.add(productGroupDto);

        // Accounting category and nomenclature code are added whenever present. Category and tax
        // category are added only when the matching field was requested.
        if (productGroup.getAccountingCategory() != null)
            data.add(new AccountingCategoryDto(productGroup.getAccountingCategory()));

        if (productGroup.getOuterEconomicActivityNomenclatureCode() != null)
            data.add(new OuterEconomicActivityNomenclatureCodeDto(productGroup.getOuterEconomicActivityNomenclatureCode()));

        if (fields.contains(ProductGroupReplicatableField.CATEGORY) && productGroup.getCategory() != null)
            data.add(new ProductCategoryDto(productGroup.getCategory()));

        if (productGroup.getTaxCategory() != null && fields.contains(ProductGroupReplicatableField.TAX_CATEGORY))
            data.add(new TaxCategoryDto(productGroup.getTaxCategory()));

        //рекурсивный вызов для всех родительских групп
        collectEntitiesBy(data, productGroup.getParent(), scaleCollector, fields);
    }

    /**
     * Defaults: no container restriction, and the product's own modifier bindings are included.
     */
    private static void collectEntitiesBy(@NotNull Set<ReplicationEntityDto> data,
                                          @NotNull Product product,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductReplicatableField> productFields,
                                          @NotNull Collection<ProductGroupReplicatableField> groupFields) {
        collectEntitiesBy(data, product, scaleCollector, productFields, groupFields, null, false);
    }

    /**
     * Used for assembly chart ingredients, which carry the set of container ids found in the
     * charts.
     */
    private static void collectEntitiesBy(@NotNull Set<ReplicationEntityDto> data,
                                          @NotNull Product product,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductReplicatableField> productFields,
                                          @NotNull Collection<ProductGroupReplicatableField> groupFields,
                                          @Nullable Set<Guid> includedContainers) {
        collectEntitiesBy(data, product, scaleCollector, productFields, groupFields, includedContainers, false);
    }

    /**
     * Used for menu template items, where onlyModifierSchema is true.
     */
    private static void collectEntitiesBy(@NotNull Set<ReplicationEntityDto> data,
                                          @NotNull Product product,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductReplicatableField> productFields,
                                          @NotNull Collection<ProductGroupReplicatableField> groupFields,
                                          boolean onlyModifierSchema) {
        collectEntitiesBy(data, product, scaleCollector, productFields, groupFields, null, onlyModifierSchema);
    }

    /**
     * Main product walk. It adds the product DTO and its main unit, its group chain, and then,
     * depending on productFields, its modifiers, categories, scales and assembly chart
     * ingredients. Each of these may recurse into further products.
     */
    private static void collectEntitiesBy(@NotNull Set<ReplicationEntityDto> data,
                                          @NotNull Product product,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductReplicatableField> productFields,
                                          @NotNull Collection<ProductGroupReplicatableField> groupFields,
                                          @Nullable Set<Guid> includedContainers,
                                          boolean onlyModifierSchema) {

        // includedContainers goes into the DTO. It is null for ordinary calls and a set of
        // container ids for chart ingredients.
        final ProductDto productDto = new ProductDto(product, productFields, includedContainers);

        // The check comes before any recursion. A product reached again through its own modifiers
        // or ingredients therefore returns here instead of recursing without end, as long as its
        // DTO compares equal.
        if (data.contains(productDto)) {
            return; //данный товар уже есть в выгрузке
        }

        data.add(productDto);
        // The main unit is added on every first visit, without checking for null.
        data.add(new MeasureUnitDto(product.getMainUnit()));

        // Parent groups use groupFields. Callers from blanks and menus pass an empty set, so those
        // groups come without category or tax category.
        collectEntitiesBy(data, product.getParent(), scaleCollector, groupFields);

        // Modifiers are gathered only when MODIFIERS is requested. Bindings come from three
        // sources: the product itself, redefinitions and the modifier schema. Each source goes
        // down exactly one level of child modifiers.
        if (productFields.contains(ProductReplicatableField.MODIFIERS)) {
            Collection<ProductTreeEntity> modifiers = new ArrayList<>();

            // With onlyModifierSchema true, the product's own bindings are skipped. Redefinitions
            // and the schema's modifiers are still collected.
            if (!onlyModifierSchema) {
                product.getModifiers().forEach(choiceBinding -> {
                    modifiers.add(choiceBinding.getModifier());
                    if (choiceBinding.getChildModifiers() != null)
                        modifiers.addAll(choiceBinding.getChildModifiers().stream().map(AbstractChoiceBinding::getModifier).collect(Collectors.toList()));
                });
            }

            if (product.getModifierSchemaRedefinitions() != null) {
                product.getModifierSchemaRedefinitions().forEach(choiceBindingRedefinition -> {
                    modifiers.add(choiceBindingRedefinition.getModifier());
                    if (choiceBindingRedefinition.getChildModifiers() != null)
                        modifiers.addAll(choiceBindingRedefinition.getChildModifiers().stream().map(AbstractChoiceBinding::getModifier).collect(Collectors.toList()));
                });
            }

            // The schema DTO and the schema's scale are exported along with the modifiers it
            // binds.
            if (product.getModifierSchema() != null) {
                data.add(new ModifierSchemaDto(product.getModifierSchema()));

                product.getModifierSchema().getModifiers().forEach(choiceBinding -> {
                    modifiers.add(choiceBinding.getModifier());
                    if (choiceBinding.getChildModifiers() != null)
                        modifiers.addAll(choiceBinding.getChildModifiers().stream().map(AbstractChoiceBinding::getModifier).collect(Collectors.toList()));
                });

                //ищем шкалу для схемы модификаторов
                ProductScale modifiersScale = product.getModifierSchema().getProductScale();
                if (modifiersScale != null)
                    scaleCollector.addScale(modifiersScale);
            }

            // Nested modifiers are walked through the default overloads, so their own bindings are
            // expanded in full even when this call had onlyModifierSchema set. Entities that are
            // neither a Product nor a ProductGroup are skipped.
            modifiers.forEach(productTreeEntity -> {
                if (productTreeEntity instanceof Product) {
                    collectEntitiesBy(data, (Product) productTreeEntity, scaleCollector, productFields, groupFields);
                }
                else if (productTreeEntity instanceof ProductGroup) {
                    collectEntitiesBy(data, (ProductGroup) productTreeEntity, scaleCollector, groupFields);
                }
            });
        }//конец обработки модификаторов

        if (product.getAccountingCategory() != null)
            data.add(new AccountingCategoryDto(product.getAccountingCategory()));

        if (product.getOuterEconomicActivityNomenclatureCode() != null)
            data.add(new OuterEconomicActivityNomenclatureCodeDto(product.getOuterEconomicActivityNomenclatureCode()));

        if (product.getItemCategory() != null)
            data.add(new ProductItemCategoryDto(product.getItemCategory()));

        // Each allergen group becomes its own DTO. A null collection means none.
        if (product.getAllergenGroups() != null) {
            for (AllergenGroup allergenGroup : product.getAllergenGroups())
                data.add(new AllergenGroupDto(allergenGroup));
        }

        if (productFields.contains(ProductReplicatableField.VAT) && product.getTaxCategory() != null)
            data.add(new TaxCategoryDto(product.getTaxCategory()));

        if (product.getCookingPlaceType() != null)
            data.add(new CookingPlaceTypeDto(product.getCookingPlaceType()));

        if (productFields.contains(ProductReplicatableField.CATEGORY) && product.getCategory() != null)
            data.add(new ProductCategoryDto(product.getCategory()));

        // A scale is reached in three ways: the product's own scale, the scale of each size that
        // has a factor, and the scale of each disabled size. Every route adds the whole scale with
        // all of its sizes.
        if (productFields.contains(ProductReplicatableField.SCALE_AND_SIZES)) {
            ProductScale productScale = product.getProductScale();
            if (productScale != null)
                scaleCollector.addScale(productScale);
            ProductSizeFactors productSizeFactors = product.getProductSizeFactors();
            if (productSizeFactors != null) {
                for (ProductSize size : productSizeFactors.getFactors().keySet()) {
                    scaleCollector.addScaleBySize(size);
                }
            }

            // Disabled sizes are stored as ids. The collector looks each one up, and an id with no
            // stored size is skipped.
            Set<Guid> disabledProductSizeIds = product.getDisabledProductSizes();
            if (disabledProductSizeIds != null) {
                for (Guid sizeId : disabledProductSizeIds) {
                    scaleCollector.addScaleBySize(sizeId);
                }
            }
        }

        // Charts come from AssemblyChartTable for this product at the current moment. Each chart's
        // DTO is added, and every ingredient is then walked as a product.
        if (productFields.contains(ProductReplicatableField.ASSEMBLY_CHART)) {
            final Collection<AssemblyChart> assemblyCharts = AssemblyChartTable.getInstance().getAllByIntersection(product, new Date(), null);
            // Containers are merged per ingredient across all charts, so each ingredient is walked
            // once with the union. For example, one ingredient packed as X in one chart and Y in
            // another is walked once with {X, Y}.
            final Map<Product, Set<Guid>> ingredientsWithContainers = new HashMap<>();

            for(final AssemblyChart assemblyChart : assemblyCharts) {
                // добавляем техкарты данного продукта
                data.add(new AssemblyChartDto(assemblyChart));

                // добавляем в список всех используемых в техкарте ингредиентов те, которые ещё не встречались
                assemblyChart.getItemsForDepartmentOrBaseItems(null).forEach(assemblyChartItem -> {
                    // A size specification on a chart line pulls in that size's whole scale.
                    if (assemblyChartItem.getProductSizeSpecification() != null) {
                        scaleCollector.addScaleBySize(assemblyChartItem.getProductSizeSpecification());
                    }

                    final Product ingredient = assemblyChartItem.getProduct();
                    Set<Guid> containers = ingredientsWithContainers.get(ingredient);

                    // Every ingredient gets a set, even with no containers. Ingredients therefore
                    // reach the DTO with an empty set, never null.
                    if (containers == null) {
                        containers = new HashSet<>();
                        ingredientsWithContainers.put(ingredient, containers);
                    }

                    final Guid containerId = assemblyChartItem.getPackageTypeId();
                    // Null and Guid.EMPTY mean no container and are left out. An item whose only
                    // package id is Guid.EMPTY adds nothing to the set.
                    if(containerId != null && !containerId.equals(Guid.EMPTY))
                        containers.add(containerId);
                });
            }

            // собираем для каждого из ингредиентов нужные сущности (используемые им шкалы, фасовки, модификаторы)
            ingredientsWithContainers.forEach((ingredient, containers) -> collectEntitiesBy(data, ingredient, scaleCollector, productFields, groupFields, containers));
        }
    }

    /**
     * Exports a production blank and then walks every product on every tab, with an empty group
     * field set.
     */
    private static void collectEntitiesBy(Set<ReplicationEntityDto> data,
                                          @NotNull ProductionOrderBlank blank,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductReplicatableField> productFields) {
        final ProductionOrderBlankDto blankDto = new ProductionOrderBlankDto(blank);

        // A blank already present is not walked again.
        if (data.contains(blankDto))
            return; //данная продуктовая ведомость уже есть в выгрузке

        data.add(blankDto);

        blank.getBlankTabs().stream()
                .flatMap(tab -> tab.getBlankItems().stream())
                .forEach(item -> collectEntitiesBy(data, item.getProduct(), scaleCollector, productFields, Collections.emptySet()));
    }

    /**
     * Exports a menu template, its period schedule, each item's product and the price categories
     * used by the item prices.
     */
    private static void collectEntitiesBy(Set<ReplicationEntityDto> data,
                                          @NotNull MenuTemplate menuTemplate,
                                          @NotNull ProductScaleCollector scaleCollector,
                                          @NotNull Collection<ProductReplicatableField> productFields) {
        final MenuTemplateDto menuTemplateDto = new MenuTemplateDto(menuTemplate);

        if (data.contains(menuTemplateDto))
            return; //данное меню уже есть в выгрузке

        data.add(menuTemplateDto);

        if (menuTemplate.getPeriodSchedule() != null)
            data.add(new PeriodScheduleDto(menuTemplate.getPeriodSchedule()));

        // Gathered into a Set first, so a category used by many items gives one DTO.
        Set<ClientPriceCategory> priceCategories = new HashSet<>();

        menuTemplate.getPriceTable().forEach(menuTemplateItem -> {
            // Passing true exports only the schema and redefinition modifiers of menu items, not
            // their own bindings.
            collectEntitiesBy(data, menuTemplateItem.getProduct(), scaleCollector, productFields, Collections.emptySet(), true);
            priceCategories.addAll(menuTemplateItem.getPricesForCategories().keySet());
        });

        priceCategories.forEach(priceCategory -> data.add(new PriceCategoryDto(priceCategory)));
    }

    /**
     * Importers are registered by DTO class before any DTO is processed. Importers for entities
     * that refer to others (products, groups, charts, blanks, menus, documents) also receive the
     * context. The generator gets the full DTO collection, and then each DTO one at a time.
     */
    public static void importNomenclature(FranchiseReplicationEntityUpdateContext context) {
        final FranchiseImportEntityGenerator generator = new FranchiseImportEntityGenerator(context.getEntityDtoCollection());

        generator.getImporters().put(AccountingCategoryDto.class, new AccountingCategoryImporter(generator));
        generator.getImporters().put(AlcoholClassDto.class, new AlcoholClassImporter(generator));
        generator.getImporters().put(AlcoholClassGroupDto.class, new AlcoholClassGroupImporter(generator));
        generator.getImporters().put(AssemblyChartDto.class, new AssemblyChartImporter(generator, context));
        generator.getImporters().put(CookingPlaceTypeDto.class, new CookingPlaceTypeImporter(generator));
        generator.getImporters().put(MeasureUnitDto.class, new MeasureUnitImporter(generator));
        generator.getImporters().put(ModifierSchemaDto.class, new ModifierSchemaImporter(generator));
        generator.getImporters().put(OuterEconomicActivityNomenclatureCodeDto.class, new OuterEconomicActivityNomenclatureCodeImporter(generator));
        generator.getImporters().put(ProductItemCategoryDto.class, new ProductItemCategoryImporter(generator));
        generator.getImporters().put(AllergenGroupDto.class, new AllergenGroupImporter(generator));
        generator.getImporters().put(ProductCategoryDto.class, new ProductCategoryImporter(generator));
        generator.getImporters().put(ProductDto.class, new ProductImporter(generator, context));
        generator.getImporters().put(ProductGroupDto.class, new ProductGroupImporter(generator, context));
        generator.getImporters().put(ProductionOrderBlankDto.class, new ProductionOrderBlankImporter(generator, context));
        generator.getImporters().put(TaxCategoryDto.class, new TaxCategoryImporter(generator));
        generator.getImporters().put(ProductionOrderDocumentDto.class, new ProductionOrderDocumentImporter(generator, context));
        generator.getImporters().put(ProductScaleDto.class, new ProductScaleImporter(generator));
        generator.getImporters().put(ProductSizeDto.class, new ProductSizeImporter(generator));
        generator.getImporters().put(MenuTemplateDto.class, new MenuTemplateImporter(generator, context));
        generator.getImporters().put(PeriodScheduleDto.class, new PeriodScheduleImporter(generator));
        generator.getImporters().put(PriceCategoryDto.class, new PriceCategoryImporter(generator));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // All DTOs are created or updated inside one transaction, in the collection's iteration
        // order.
        em.runTransacted(() ->
                context.getEntityDtoCollection().forEach(generator::generateOrUpdateEntity)
        );
    }

    /**
     * Same flow as the nomenclature import, with only the production order document and outgoing
     * invoice importers registered.
     */
    public static void importDocuments(FranchiseEntityUpdateContext context) {
        final FranchiseImportEntityGenerator generator = new FranchiseImportEntityGenerator(context.getEntityDtoCollection());

        generator.getImporters().put(ProductionOrderDocumentDto.class, new ProductionOrderDocumentImporter(generator, context));
        generator.getImporters().put(OutgoingInvoiceDto.class, new OutgoingInvoiceImporter(generator, context));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() ->
                context.getEntityDtoCollection().forEach(generator::generateOrUpdateEntity)
        );
    }

    /*
        Собирает шкалы и их размеры для выгрузки, без дублирования
    */
    private static class ProductScaleCollector {
        private final EntityManager em;
        /**
         * Index from scale id to all of its sizes, built once in the constructor.
         */
        private final Map<Guid, Collection<ProductSize>> scaleIdSizes;
        /**
         * Keyed by id, so the same scale reached through different objects is exported once.
         */
        private final Map<Guid, ProductScale> collectedScales = new HashMap<>();
        private final Map<Guid, ProductSize> collectedSizes = new HashMap<>();

        /**
         * Loads every size once through getAllCopy and groups them by scale id. addScale then
         * needs no query per scale. A scale with no sizes has no entry.
         */
        public ProductScaleCollector() {
            em = RestoServiceLocator.get(EntityManager.class);
            scaleIdSizes = new HashMap<>();

            final Collection<ProductSize> allSizes = em.getAllCopy(ProductSize.class);
            allSizes.stream().forEach(size ->
                    scaleIdSizes.computeIfAbsent(size.getProductScale().getId(), scaleId -> new ArrayList<>()).add(size)
            );
        }

        /**
         * The first instance stored for an id wins. Sizes are offered again on each call, and
         * putIfAbsent keeps the first.
         */
        public void addScale(ProductScale scale) {
            collectedScales.putIfAbsent(scale.getId(), scale);
            Collection<ProductSize> sizes = scaleIdSizes.get(scale.getId());
            // у шкалы может не быть размеров
            if (sizes != null) {
                sizes.stream().forEach(size -> collectedSizes.putIfAbsent(size.getId(), size));
            }
        }

        public void addScaleBySize(ProductSize size) {
            addScale(size.getProductScale());
        }

        public void addScaleBySize(Guid sizeId) {
            // A size id with no stored size is ignored, so it adds no scale.
            ProductSize size = em.get(ProductSize.class, sizeId);
            if (size != null) {
                addScaleBySize(size);
            }
        }

        /**
         * Builds a new list of fresh DTOs on every call from what has been collected so far.
         */
        public List<ProductScaleDto> getScalesDto() {
            List<ProductScaleDto> result = collectedScales.values().stream().map(ProductScaleDto::new).collect(Collectors.toList());
            return result;
        }

        /**
         * Same as the scales: fresh DTOs from the sizes collected so far.
         */
        public Collection<ProductSizeDto> getSizesDto() {
            List<ProductSizeDto> result = collectedSizes.values().stream().map(ProductSizeDto::new).collect(Collectors.toList());
            return result;
        }
    }
}
