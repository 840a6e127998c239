/*
 * Maps each CSV column of the nomenclature file to one field of a product or product group, in
 * both directions. On import, `updateObject` skips null values and sends the rest to
 * `updateProduct` or `updateGroup` by the entity's runtime type. Constants that override
 * `updateObject` themselves apply to both kinds of entity and also receive null. On export,
 * `getValue` dispatches the same way to `getProductValue` or `getGroupValue`. The nutrition
 * columns share `updateNutritionComponent`, and several columns read state that other columns
 * write in the same row, so the order in which columns are applied matters.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.store.NutritionComponent;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductType;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizationDuplicatesAllowed;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.transfer.csv.export.FieldExporter;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.ProductHelper;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

@LocalizationDuplicatesAllowed("DESCRIPTION") // Из-за совпадения описания двух и более полей
public enum NomenclatureFormat implements FieldImporter<ProductTreeEntity, NomenclatureImporter>, FieldExporter<ProductTreeEntity, NomenclatureExporter> {

    TYPE("Тип", "Тип элемента номенклатуры (GROUP, GOODS, DISH, PREPARED, SERVICE, MODIFIER, OUTER, RATE)", true) {
        @Override
        void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // A type change is rejected when either side is SERVICE or RATE, or when the assistant
            // refuses it. For example, GOODS to SERVICE always throws, and DISH to GOODS passes
            // only if `mayChangeDishType` returns true. An unchanged type skips all checks.
            final ProductType oldType = product.getType();
            // `valueOf` is case-sensitive and throws IllegalArgumentException for unknown names,
            // so "dish" fails before the type rules are checked.
            final ProductType newType = ProductType.valueOf(value);
            if ((oldType != newType) &&
                    (oldType == ProductType.SERVICE || newType == ProductType.SERVICE ||
                            oldType == ProductType.RATE || newType == ProductType.RATE ||
                            !assistant.mayChangeDishType(product, newType))) {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.CanNotChangeTypeOfProduct),
                        product.getNum(), value);
            }
            product.setType(newType);
        }

        @Override
        void updateGroup(final ProductGroup productGroup, final String value, final NomenclatureImporter assistant) {
            // A group row must carry exactly "GROUP". Null never reaches here because of the base
            // null check, but an empty string does and throws.
            if (!"GROUP".equals(value)) {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.CanNotChangeTypeOfGroup),
                                                                  productGroup.getNum(), value);
            }
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return product.getType().name();
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "GROUP";
        }
    },

    /**
     * Overrides `updateObject`, so the code is written to groups and products alike without the
     * base type dispatch.
     */
    NUM("Код", "Артикул", true) {
        @Override
        public void updateObject(final @NotNull ProductTreeEntity object, final @NotNull String value, final NomenclatureImporter assistant, Map<Field, String> rowContext) {
            object.setNum(value);
            // Importing a row for an existing code clears its deleted flag, so a previously
            // deleted entity becomes active again.
            object.setDeleted(false);
        }

        @Override
        public String getValue(@NotNull ProductTreeEntity object, final NomenclatureExporter assistant) {
            // An entity with a null or empty code exports its formatted id instead, so the column
            // is never blank for a stored entity.
            return Util.guardNull(
                    Strings.emptyToNull(object.getNum()),
                    object.getId().format()
            );
        }
    },

    PARENT_CODE("Код группы", "Артикул родительской группы или пустое значение, если располагается в корне", false) {
        @Override
        public void updateObject(final @NotNull ProductTreeEntity object, final String value, final NomenclatureImporter assistant, Map<Field, String> rowContext) {
            // Runs for null and empty values too, because this override bypasses the base null
            // check. What the assistant returns for an empty code decides whether the entity lands
            // at the root.
            final ProductGroup parent = assistant.getOrCreateProductGroup(value);
            object.setParent(parent);
        }

        @Override
        public String getValue(@NotNull final ProductTreeEntity object, final NomenclatureExporter assistant) {
            final ProductGroup parent = object.getParent();
            // Root entities export an empty string. A parent without a code falls back to its
            // formatted id, as in NUM.
            return (parent != null) ? (String) Util.guardNull(Strings.emptyToNull(parent.getNum()), parent.getId().format()) : "";
        }
    },

    NAME("Наименование", "", true) {
        @Override
        public void updateObject(final @NotNull ProductTreeEntity object, final @NotNull String value, final NomenclatureImporter assistant, Map<Field, String> rowContext) {
            // Import writes the local name, while export reads `getName`.
            object.setNameLocal(value);
        }

        @Override
        public String getValue(@NotNull final ProductTreeEntity object, final NomenclatureExporter assistant) {
            return object.getName();
        }
    },

    MEASURE_UNIT("Ед.изм", "") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            product.setMainUnit(assistant.getMeasureUnit(value));
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return product.getMainUnit().getName();
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }

        @Override
        public String getValue(@NotNull final ProductTreeEntity entity, final NomenclatureExporter assistant) {
            // Overrides `getValue` directly, so export never goes through `getProductValue` or
            // `getGroupValue` for this column. Those overrides give the same result when called on
            // their own.
            return (entity instanceof Product) ? ((Product)entity).getMainUnit().getName() : "";
        }
    },

    UNIT_WEIGHT("Вес ед. изм", "Плотность (кг), если ед. изм. отлична от кг") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // When the current main unit reports `isMainUnit`, the weight is forced to 1 and the
            // cell is ignored. Otherwise the cell is parsed, falling back to 1 when it is empty or
            // unparsable. The check reads the unit at call time, so it reflects this row's
            // MEASURE_UNIT only if that column was applied first.
            product.setUnitWeight(product.getMainUnit().isMainUnit() ? BigDecimal.ONE : DecimalUtils.parseDecimal(value, BigDecimal.ONE));
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return DecimalUtils.formatAmount(product.getUnitWeight());
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    NUTRITION_AUTO_CALCULATED("Вычисляемая пищевая ценность", "Пищевая ценность вычисляется автоматически при редактировании техкарты (1 - да, 0 - нет)") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // "1" sets the flag only for products that may have assembly charts; for other
            // products it leaves the flag unchanged. "0" always clears it, and any other text is
            // ignored.
            if (Objects.equal("1", value) && product.mayHaveAssemblyCharts()) {
                product.setNutritionValueAutoCalculated(true);
            } else if (Objects.equal("0", value)) {
                product.setNutritionValueAutoCalculated(false);
            }
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return product.isNutritionValueAutoCalculated() ? "1" : "0";
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    ENERGY("ККал", "Энергетическая ценность, ККал") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // Manual nutrition values are written only when auto-calculation is off. That flag may
            // itself be set by NUTRITION_AUTO_CALCULATED in the same row, so the outcome depends
            // on column order.
            if (!product.isNutritionValueAutoCalculated()) {
                // An empty or unparsable cell becomes zero, not "keep the current value".
                final BigDecimal energyAmount = DecimalUtils.parseDecimal(value, BigDecimal.ZERO);
                List<NutritionValue> nutritionValues;
                // With exactly one existing nutrition value, that object is edited in place inside
                // a copied list. With zero or several, the list is replaced by one new value, so
                // any extra values are dropped.
                if (product.getNutritionValues().size() == 1) {
                    nutritionValues = new ArrayList<>(product.getNutritionValues());
                    final NutritionValue nutritionValue = nutritionValues.get(0);
                    nutritionValue.setEnergyAmount(energyAmount);
                } else {
                    nutritionValues = new ArrayList<>();
                    final NutritionValue nutritionValue = new NutritionValue(null, null);
                    nutritionValue.setEnergyAmount(energyAmount);
                    nutritionValues.add(nutritionValue);
                }
                product.setNutritionValues(nutritionValues);
            }
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            // Exported with one decimal place from the product's main nutrition value.
            return DecimalUtils.nullSafeFormat(product.getMainNutritionValue().getEnergyAmount(), 1);
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    FIBER("Белки", "Содержание белка в 100г (г)") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // Passes the protein component to the shared helper; export below reads
            // `getFiberAmount`.
            updateNutritionComponent(product, value, ProductHelper.getProteinComponent());
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return DecimalUtils.nullSafeFormat(product.getMainNutritionValue().getFiberAmount(), 1);
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    FAT("Жиры", "Содержание жиров в 100г (г)") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // Same path as FIBER, updating only the fat component and keeping the other stored
            // components.
            updateNutritionComponent(product, value, ProductHelper.getFatComponent());
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return DecimalUtils.nullSafeFormat(product.getMainNutritionValue().getFatAmount(), 1);
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    CARBOHYDRATE("Углеводы", "Содержание углеводов в 100г (г)") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // Same path as FIBER, updating only the carbohydrate component.
            updateNutritionComponent(product, value, ProductHelper.getCarbohydrateComponent());
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return DecimalUtils.nullSafeFormat(product.getMainNutritionValue().getCarbohydrateAmount(), 1);
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    PRICE("Цена", "Цена продажи (в карточке блюда)") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // The current price is the parse fallback, so an empty or unparsable cell keeps the
            // existing price instead of clearing it.
            product.setDefaultSalePrice(DecimalUtils.parseDecimal(value, product.getDefaultSalePrice()));
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            // Exported with two decimal places.
            return DecimalUtils.nullSafeFormat(product.getDefaultSalePrice(), 2);
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    CATEGORY("Категория", "") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            product.setCategory(assistant.getProductCategory(value));
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            // A product without a category exports an empty cell.
            return (product.getCategory() != null) ? product.getCategory().getName() : "";
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    QUICK_CODE("Быстрый набор", "Код быстрого набора блюда") {
        @Override
        public void updateObject(final @NotNull ProductTreeEntity object, final String value, final NomenclatureImporter assistant, Map<Field, String> rowContext) {
            // Because this override bypasses the base null check, it repeats it. Null leaves the
            // code unchanged, while an empty string clears it, for groups as well as products.
            if (value != null) {
                object.setCode(value);
            }
        }

        @Override
        public String getValue(@NotNull final ProductTreeEntity object, final NomenclatureExporter assistant) {
            return object.getCode();
        }
    },

    EXTERNAL_ID("Внешний код", "Код в системе R-Keeper") {
        @Override
        public void updateObject(final @NotNull ProductTreeEntity object, final String value, final NomenclatureImporter assistant, Map<Field, String> rowContext) {
            // The external id is handed to the assistant and not written to the entity here. Null
            // is passed on too, since the base null check is bypassed.
            assistant.addExternalId(object, value);
        }

        @Override
        public String getValue(@NotNull final ProductTreeEntity object, final NomenclatureExporter assistant) {
            return assistant.getExternalId(object);
        }
    },

    COOKING_PLACE_TYPE("Место приготовления", "Тип места приготовления") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // An empty cell keeps the existing place type; only non-empty text is resolved through
            // the assistant.
            if (!StringUtils.isEmpty(value)) {
                product.setPlaceType(assistant.getCookingPlaceType(value));
            }
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            // Converts the place type to its name via `Named.FUNCTION_NAME`.
            return Named.FUNCTION_NAME.apply(product.getPlaceType());
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    },

    INCLUDED_IN_MENU("Включено в Меню", "Включено в Меню (1 - включено, 0 - не включено)") {
        @Override
        public void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
            // Only "1" and "0" are recognised; any other text, such as "yes", leaves the flag
            // unchanged.
            if (Objects.equal("1", value)) {
                product.setDefaultIncludedInMenu(true);
            } else if (Objects.equal("0", value)) {
                product.setDefaultIncludedInMenu(false);
            }
        }

        @Override
        String getProductValue(final Product product, final NomenclatureExporter assistant) {
            return product.isDefaultIncludedInMenu() ? "1" : "0";
        }

        @Override
        String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
            return "";
        }
    };

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reported through `isRequired`; only TYPE, NUM and NAME pass true.
     */
    private final boolean required;

    /**
     * `name` and `description` are accepted here, but only `required` is stored.
     */
    NomenclatureFormat(final String name, final String description, final boolean required) {
        this.required = required;
    }

    /**
     * Columns declared with two arguments are optional.
     */
    NomenclatureFormat(final String name, final String description) {
        this(name, description, false);
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void updateObject(final @NotNull ProductTreeEntity object, final String value, final NomenclatureImporter assistant, Map<Field, String> rowContext) {
        // A null cell leaves the entity untouched. Any entity that is not a Product is cast to
        // ProductGroup, so another subtype would throw ClassCastException.
        if (value != null) {
            if (object instanceof Product) {
                updateProduct((Product)object, value, assistant);
            } else {
                updateGroup((ProductGroup)object, value, assistant);
            }
        }
    }

    /**
     * Fallback for columns that do not apply to groups. A non-empty value is logged and ignored,
     * and an empty one is ignored silently.
     */
    void updateGroup(final ProductGroup productGroup, final String value, final NomenclatureImporter assistant) {
        if (!Strings.isNullOrEmpty(value)) {
            LOG.warn.format("Поле %s не применимо для групп номенклатуры", name());
        }
    }

    /**
     * Fallback for columns that do not apply to products, with the same log-and-ignore behaviour.
     */
    void updateProduct(final Product product, final String value, final NomenclatureImporter assistant) {
        if (!Strings.isNullOrEmpty(value)) {
            LOG.warn.format("Поле %s не применимо для товаров", name());
        }
    }

    @Override
    public String getValue(@NotNull final ProductTreeEntity object, final NomenclatureExporter assistant) {
        // Any entity that is not a ProductGroup is cast to Product. Each constant must either
        // override this method or override both per-type getters below.
        return (object instanceof ProductGroup)
                ? getGroupValue((ProductGroup)object, assistant)
                : getProductValue((Product)object, assistant);
    }

    /**
     * Reached only by constants that override neither `getValue` nor this method.
     */
    String getProductValue(final Product product, final NomenclatureExporter assistant) {
        throw new IllegalStateException("This should be implemented if called");
    }

    String getGroupValue(final ProductGroup group, final NomenclatureExporter assistant) {
        throw new IllegalStateException("This should be implemented if called");
    }

    @Override
    public String getChoiceCategory() {
        // Columns here report no choice category.
        return null;
    }

    /**
     * Shared by the protein, fat and carbohydrate columns. It follows ENERGY's single-value rule,
     * then rewrites one component while keeping the others.
     */
    private static void updateNutritionComponent(final Product product, final String value, final NutritionComponent nutritionComponent) {
        if (!product.isNutritionValueAutoCalculated()) {
            // An empty or unparsable cell becomes zero, just as in ENERGY.
            final BigDecimal componentAmount = DecimalUtils.parseDecimal(value, BigDecimal.ZERO);

            final List<NutritionValue> nutritionValues;
            final NutritionValue nutritionValue;
            if (product.getNutritionValues().size() == 1) {
                nutritionValues = new ArrayList<>(product.getNutritionValues());
                nutritionValue = nutritionValues.get(0);
            } else {
                nutritionValues = new ArrayList<>();
                nutritionValue = new NutritionValue(null, null);
                nutritionValues.add(nutritionValue);
            }
            // Starts from a fresh components map, copies the stored components, then overwrites
            // one. Setting fat to 5 therefore keeps the stored protein and carbohydrate amounts.
            final Map<NutritionComponent, BigDecimal> updatedComponentsMap = NutritionComponent.newEmptyComponentsMap();
            updatedComponentsMap.putAll(nutritionValue.getNutritionComponents());
            updatedComponentsMap.put(nutritionComponent, componentAmount);
            // A new map is assigned instead of changing the map returned by
            // `getNutritionComponents`.
            nutritionValue.setNutritionComponents(updatedComponentsMap);
            // Stores the list even when it holds the same edited object, so the product always
            // receives a list with exactly one value.
            product.setNutritionValues(nutritionValues);
        }
    }
}
