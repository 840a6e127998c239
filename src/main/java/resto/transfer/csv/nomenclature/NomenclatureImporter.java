/*
 * Imports groups and products from NomenclatureFormat CSV rows, keyed by ProductTreeKey, which
 * combines the entity class with the number. importData clears newProducts, runs the base import
 * (which calls createNewEntity), then writes the external-id mappings collected through
 * addExternalId, and then lets new products inherit defaults from their groups. Lookups by name
 * for categories, conceptions, measure units and cooking place types each load a map once and add
 * any entity they create. The constructor fails if there is no main measure unit, because every
 * new product needs one.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.AccountingCategory;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTreeInheritanceHelper;
import resto.back.store.ProductType;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class NomenclatureImporter extends AbstractImporter<ProductTreeEntity, ProductTreeKey, NomenclatureImporter> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String GROUP_TYPE = "GROUP";

    /**
     * Every new entity gets this category, and inheritGroupValues treats it as the value that
     * still needs inheriting.
     */
    private static final Guid DEFAULT_ACCOUNTING_CATEGORY_ID = PredefinedGuids.ACCOUNTING_CATEGORY_GOODS.getId();
    private Map<String, MeasureUnit> measureUnits = null;
    private MappingHelper mappingHelper;
    private Map<String, ProductCategory> categories;
    private Map<String, Conception> conceptions;
    private Map<String, CookingPlaceType> cookingPlaceTypes;
    /**
     * Holds entity-to-external-id pairs gathered during rows; updateMapping turns them into
     * mappings after the import.
     */
    private final Map<ProductTreeEntity, String> externalIds = Maps.newHashMap();
    /**
     * Holds only products created during the current importData call; groups are not tracked here.
     */
    private final Set<Product> newProducts = Sets.newHashSet();

    @NotNull
    private final MeasureUnit defaultMeasureUnit;

    public NomenclatureImporter() {
        this(RestoServiceLocator.get(EntityManager.class));
    }

    public NomenclatureImporter(final EntityManager entityManager) {
        super(ProductTreeEntity.class,
                Arrays.asList(NomenclatureFormat.values()),
                ProductTreeKey.FACTORY_FUNCTION,
                LocalizationUtil.getMessage(RestoServerResources.NomenclatureImporter_ReferenceNomenclature),
                LocalizationUtil.getMessage(RestoServerResources.NomenclatureImporter_ImportingADirectoryNomenclature),
                "goods",
                entityManager
        );

        MeasureUnit mainUnit = null;

        // The first unit flagged as main becomes the default for new products.
        for (MeasureUnit unit : entityManager.getAll(MeasureUnit.class)) {
            if (unit.isMainUnit()) {
                mainUnit = unit;
                break;
            }
        }
        if (mainUnit == null) {
            throw RestoException.format("Main unit not found");
        }
        this.defaultMeasureUnit = mainUnit;
    }

    @NotNull
    @Override
    public Collection<ProductTreeEntity> importData(DataSource dataSource, Map<String, Object> choiceMap) {
        // Clearing first keeps inheritance limited to products created by this run.
        newProducts.clear();
        final Collection<ProductTreeEntity> entities = super.importData(dataSource, choiceMap);
        // Mapping and inheritance run after the base import, once every row has been applied and
        // its external ids and groups are known.
        updateMapping();
        inheritGroupValues();
        return entities;
    }

    private void inheritGroupValues() {
        // Each entry pairs a field name with the value counted as unset; accountingCategory uses
        // the same default that createNewEntity assigns.
        Map<String, Object> inheritFieldsDefaults = Maps.newHashMap();
        inheritFieldsDefaults.put("taxCategory", null);
        inheritFieldsDefaults.put("accountingCategory", getAccountingCategory());
        inheritFieldsDefaults.put("category", null);
        inheritFieldsDefaults.put("priceMarkupPercent", null);
        ProductTreeInheritanceHelper helper = new ProductTreeInheritanceHelper(inheritFieldsDefaults);
        helper.inheritValuesIfDefault(newProducts);
    }

    private void updateMapping() {
        final MappingHelper helper = getMappingHelper();
        // обновить или создать маппинг
        for (final Map.Entry<ProductTreeEntity, String> externalEntry : externalIds.entrySet()) {
            final ProductTreeEntity productTreeEntity = externalEntry.getKey();
            // The third argument is always null here.
            helper.createOrUpdateMapping(productTreeEntity, externalEntry.getValue(), null);
        }
    }

    @Override
    protected ProductTreeKey getKey(Map<Field, String> fieldValues) {
        // For example, TYPE "group" (matched ignoring case) with NUM "0012" gives the key
        // (ProductGroup, "0012"), and any other TYPE gives (Product, "0012").
        return new ProductTreeKey(getProductTreeEntityClass(fieldValues),
                fieldValues.get(NomenclatureFormat.NUM));
    }


    private static Class<? extends ProductTreeEntity> getProductTreeEntityClass(Map<Field, String> fieldValues) {
        return isGroup(fieldValues.get(NomenclatureFormat.TYPE)) ? ProductGroup.class : Product.class;
    }

    @Nullable
    ProductCategory getProductCategory(@Nullable String categoryName) {
        // A null or empty name yields no category and creates nothing.
        if (StringUtils.isEmpty(categoryName)) return null;
        if (categories == null) {
            categories = Maps.newHashMap(LocalizableNamePersistedEntity.indexEntitiesByName(ProductCategory.class, getEntityManager()));
        }
        ProductCategory category = categories.get(categoryName);
        if (category == null) {
            // New categories are saved right away, unlike the conceptions, units and cooking place
            // types created by the lookups below.
            category = new ProductCategory(Guid.next(), categoryName);
            category.save();
            categories.put(categoryName, category);
        }
        return category;
    }

    Conception getConception(String name) {
        if (conceptions == null) {
            conceptions = Maps.newHashMap(LocalizableNamePersistedEntity.indexEntitiesByName(Conception.class, getEntityManager()));
        }
        Conception conception = conceptions.get(name);
        if (conception == null) {
            // The name fills both name arguments.
            conception = new Conception(Guid.next(), name, name);
            conceptions.put(name, conception);
        }
        return conception;
    }

    MappingHelper getMappingHelper() {
        if (mappingHelper == null) {
            mappingHelper = new MappingHelper(getEntityManager());
        }
        return mappingHelper;
    }

    @Override
    protected ProductTreeEntity createNewEntity(ProductTreeKey key, Map<Field, String> fieldValues) {
        final String type = fieldValues.get(NomenclatureFormat.TYPE);
        ProductTreeEntity result;

        if (isGroup(type)) {
            result = createNewGroup(key.getNum());
        } else {
            result = createNewProduct(key.getNum(), type);
        }
        // Groups and products alike start with the default accounting category, which can be null
        // if that predefined category is missing.
        result.setAccountingCategory(getAccountingCategory());
        return result;
    }

    private static boolean isGroup(final String type) {
        return GROUP_TYPE.equalsIgnoreCase(type);
    }

    private Product createNewProduct(String num, String type) {
        // ProductType.valueOf is case-sensitive and throws IllegalArgumentException for unknown
        // text, unlike the case-insensitive GROUP check. The number also serves as the name.
        Product result = new Product(
                Guid.next(), ProductType.valueOf(type), num, defaultMeasureUnit, num);
        newProducts.add(result);
        return result;
    }

    private static ProductGroup createNewGroup(String key) {
        return new ProductGroup(null, key, key, true);
    }

    MeasureUnit getMeasureUnit(String unitName) {
        if (measureUnits == null) {
            measureUnits = Maps.newHashMap(LocalizableNamePersistedEntity.indexEntitiesByName(MeasureUnit.class, getEntityManager()));
        }

        MeasureUnit unit = measureUnits.get(unitName);
        if (unit == null) {
            unit = new MeasureUnit(Guid.next(), unitName);
            measureUnits.put(unitName, unit);
        }
        return unit;
    }

    @Nullable
    ProductGroup getOrCreateProductGroup(String num) {
        ProductGroup result = null;
        // An empty number returns null, so the row gets no parent group.
        if (!StringUtils.isEmpty(num)) {
            ProductTreeKey key = new ProductTreeKey(ProductGroup.class, num);
            ProductTreeEntity group = getEntity(key);
            // A missing group is created and indexed under its key, so later rows naming the same
            // number reuse it instead of making another.
            if (group == null) {
                group = createNewGroup(num);
                addEntityToIndex(key, group);
            }
            result = (ProductGroup) group;
        }
        return result;
    }

    @Nullable
    AccountingCategory getAccountingCategory() {
        return getEntityManager().get(AccountingCategory.class, DEFAULT_ACCOUNTING_CATEGORY_ID);
    }

    void addExternalId(ProductTreeEntity entity, String externalId) {
        // Empty and "0" both count as no external id; repeated calls for one entity keep the last
        // value.
        if (!StringUtils.isEmpty(externalId) && !externalId.equals("0")) {
            externalIds.put(entity, externalId);
        }
    }

    @Override
    protected NomenclatureImporter getAssistant() {
        return this;
    }

    @NotNull
    @Override
    protected Iterable<ProductTreeEntity> getExistingEntities() {
        return getEntityManager().getAll(ProductTreeEntity.class).stream()
                .filter(Predicates.compose(Predicates.notNull(), ProductTreeEntity.FUNCTION_NUM)::apply)
                .collect(Collectors.toList());
    }

    @NotNull
    public CookingPlaceType getCookingPlaceType(@NotNull String name) {
        if (cookingPlaceTypes == null) {
            cookingPlaceTypes = Maps.newHashMap(LocalizableNamePersistedEntity.indexEntitiesByName(CookingPlaceType.class, getEntityManager()));
        }
        CookingPlaceType result = cookingPlaceTypes.get(name);
        if (result == null) {
            result = new CookingPlaceType(Guid.next(), name, 0);
            cookingPlaceTypes.put(name, result);
        }
        return result;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public void clearExisting() {
        Iterable<ProductTreeEntity> entities = getExistingEntities();
        int deletedEntitiesCount = 0;
        for (ProductTreeEntity entity : entities) {
            // System entities are kept, and only the entities actually marked are counted.
            if (!entity.isSystem() && !entity.isDeleted()) {
                entity.markDeleted();
                deletedEntitiesCount++;
            }
        }
        LOG.info(String.format("Deleted %d active nomenclature elements (marked as deleted)", deletedEntitiesCount));
    }

    public boolean mayChangeDishType(Product product, ProductType newType) {
        // For example, a product with a chart-capable type may become GOODS only if it has no
        // chart, while a change to any other non-chart type is refused; changes that start from a
        // non-chart type, or end at a chart-capable type, are always allowed.
        boolean isChangeFromDishToNotDish = product.getType().mayHaveAssemblyCharts() && ! newType.mayHaveAssemblyCharts();

        if (isChangeFromDishToNotDish) {
            if (newType != ProductType.GOODS) {
                return false;
            }

            if (hasAssemblyCharts(product)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasAssemblyCharts(Product product) {
        // A product counts as having charts when a chart is in effect at DateUtils.MAX_DATE.
        AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, DateUtils.MAX_DATE);
        return assemblyChart != null;
    }

}
