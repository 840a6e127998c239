package resto.utils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.NutritionComponent;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductSizeFactors;
import resto.back.store.ProductTreeEntity;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Transactional;
import resto.utils.log4j.RestoLogger;

/**
 * Вспомогательные методы, связанные с товарами.
 */
public final class ProductHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static BigDecimal getVatPercent(@Nullable ProductTreeEntity product) {
        if (product != null) {
            final TaxCategory taxCategory = product.getTaxCategory();
            if (taxCategory != null) {
                return taxCategory.getVatPercent();
            }
        }
        return BigDecimal.ZERO;
    }

	/**
	 * Получить пищевую ценность товара по всему весу единицы товара ({@link Product#getUnitWeight}).
	 * <p>
	 * Пищевая ценность берётся как основная ({@link resto.back.store.Product#getMainNutritionValue}) и умножается по нужным полям
	 * на вес единицы товара.
	 *
	 * @param product товар, для которого нужно получить пищевую ценность
	 * @return пищевая ценность товара по всему весу единицы
	 */
	@NotNull
	public static NutritionValue getFullNutritionValue(@NotNull Product product) {
		final NutritionValue originalNutritionValue = product.getMainNutritionValue();
		final NutritionValue fullNutritionValue = new NutritionValue(null, null);
		final BigDecimal unitWeight = product.getUnitWeight();
		fullNutritionValue.setEnergyAmount(calculateFullAmount(originalNutritionValue.getEnergyAmount(), unitWeight));

		final Map<NutritionComponent, BigDecimal> fullComponentsMap = NutritionComponent.newEmptyComponentsMap();
		originalNutritionValue.getNutritionComponents().forEach(
				(nutritionComponent, value) -> fullComponentsMap
						.put(nutritionComponent, calculateFullAmount(value, unitWeight))
		);
		fullNutritionValue.setNutritionComponents(fullComponentsMap);

		return fullNutritionValue;
	}

	@NotNull
	private static BigDecimal calculateFullAmount(@NotNull BigDecimal amount, @NotNull BigDecimal unitWeight) {
		return amount.multiply(MULTIPLIER_TO_KILO).multiply(unitWeight);
	}

	/**
	 * Найти пищевую ценность товара, заданного параметрами фильтрации.
	 * <p>
	 * Функция старается найти наиболее полное соответствие по параметрам фильтрации.
	 * <p>
	 * Если пришли null-значения, а найдена запись с какими-то конкретными значениями, это значит,
	 * что найденное значение подходит под параметра фильтрации по принципу "не важно".
	 * <p>
     * Если параметры фильтрации не подходят напрямую, используем смягчённую версию поиска -— записи этого товара пробегаем,
     * выбираем первую, подходящую по параметрам фильтрации.
	 *
	 * @param product товар, пищевую ценность которого нужно найти (не null)
	 * @param department подразделение (может быть null)
	 * @param productSize размер (может быть null)
	 * @return {@link NutritionValue} пищевая ценность с учётом размера и подразделения,
	 * либо пищевая ценность объекта без учёта этих параметров, либо null, если такой записи нет вообще
	 */
	@Nullable
	public static NutritionValue tryFindNutritionValue(
			@NotNull Product product,
			@Nullable DepartmentEntity department,
			@Nullable ProductSize productSize
	) {
		final List<NutritionValue> valueList = product.getNutritionValues();
		NutritionValue result = valueList.stream()
				.filter(value -> Objects.equals(productSize, value.getProductSize())
						&& isMatchDepartment(department, value.getDepartments())
				).findFirst()
				.orElse(null);
		if (result == null && department != null) {
			result = valueList.stream()
					.filter(value -> Objects.equals(productSize, value.getProductSize())
							&& (value.getDepartments() == null)
					).findFirst()
					.orElse(null);
		}
		if (result == null && productSize != null) {
			result = valueList.stream()
					.filter(value -> (value.getProductSize() == null) 
							&& isMatchDepartment(department, value.getDepartments())
					).findFirst()
					.orElse(null);
		}
		if (result == null && productSize != null && department != null) {
			result = valueList.stream()
					.filter(value -> (value.getProductSize() == null) 
						&& (value.getDepartments() == null)
					).findFirst()
					.orElse(null);
		}
		return result;
	}

	private static boolean isMatchDepartment(
			@Nullable DepartmentEntity department,
			@Nullable Set<DepartmentEntity> departments
	) {
		return department == null && departments == null
				|| departments != null && departments.contains(department);
	}

	/**
	 * При изменении налоговой категории нужно "пересохранить"
	 * все товары, которые ссылаются на изменившуюся категорию.
	 * 
	 * Выбираются все товары, которые ссылаются на {@code taxCategory},
	 * для каждого вызывается bump (изменением tax category).
	 */
    public static void bumpProductsRevision(@NotNull TaxCategory taxCategory) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		for (ProductTreeEntity product : em.getAll(ProductTreeEntity.class)) {
			if (taxCategory.equals(product.getTaxCategory())) {			
				if (LOG.isDebugEnabled()) {
					LOG.debug(MessageFormat.format("{0} changed, " +
						"bumping revision of {1}", taxCategory, product));
				}
				product.setTaxCategory(taxCategory);
			}
		}
	}

    @Transactional
	@Nullable
    public static TaxCategory getOrCreateTaxCategory(@NotNull BigDecimal vatPercent) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		return getOrCreateTaxCategory(em, vatPercent);
    }

    @Transactional
    @Nullable
    public static TaxCategory getOrCreateTaxCategory(EntityManager em, @NotNull BigDecimal vatPercent) {
        if (vatPercent.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        TaxCategory chosenTaxCategory = getTaxCategory(em, vatPercent);

        if (chosenTaxCategory == null)  {
            chosenTaxCategory = new TaxCategory(vatPercent);
            LOG.info("Creating new tax category: " + chosenTaxCategory);
            chosenTaxCategory.save();
        }
        return chosenTaxCategory;
    }

    @Transactional
    @Nullable
    public static TaxCategory getTaxCategory(EntityManager em, @NotNull BigDecimal vatPercent) {
        Collection<TaxCategory> taxCategories = em.getAllNotDeletedCopy(TaxCategory.class);
        TaxCategory chosenTaxCategory = null;
        for (final TaxCategory taxCategory : taxCategories) {
			if (taxCategory.getVatPercent().compareTo(vatPercent) == 0 &&
				(chosenTaxCategory == null || chosenTaxCategory.getCreated().after(taxCategory.getCreated()))) 
			{
					chosenTaxCategory = taxCategory; 
			}
		}
        return chosenTaxCategory;
    }

    @NotNull
    public static Collection<ProductSize> getActiveProductSizes(@NotNull Product product) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getAll(ProductSize.class).stream()
                .filter(size -> !size.isDeleted())
                .filter(size -> product.getDisabledProductSizes() == null
                        || !product.getDisabledProductSizes().contains(size.getId()))
                .sorted(ProductSize.ID_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Возвращает текущий размерный коэффициент для товара.
     *
     * @param productSize размер — может быть null, тогда берётся размер по умолчанию из размерной шкалы
     * @param productAmount количество порций товара на основе которого будет считаться размерный коэффициент
     * @param contextMessage пояснение для ошибки
     * @return текущий размерный коэффициент
     */
    @NotNull
    public static BigDecimal getProductSizeFactor(
            @NotNull Product product,
            @Nullable ProductSize productSize,
            @NotNull BigDecimal productAmount,
            @NotNull String contextMessage) {

        ProductScale productScale = product.getProductScaleActive();
        if (productScale == null) {
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }

        ProductSizeFactors productSizeFactors = product.getProductSizeFactors();
        if (productSizeFactors == null) {
            LOG.warn.format("Product has a size scale though product size factors are not set: %s %s %s",
                    product, productScale, contextMessage);
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }

        if (productSize == null) {
            productSize = productScale.getDefaultProductSize();
            if (productSize == null) {
                LOG.warn.format("Default product size not specified in product scale: %s %s %s",
                        product, productScale, contextMessage);
                return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
            }
            else {
                if (productSize.isDeleted()
                        || product.getDisabledProductSizes() != null && product.getDisabledProductSizes().contains(productSize.getId())) {
                    LOG.warn.format("Default product size is deleted or not applicable to product: %s %s %s",
                            product, productSize, contextMessage);
                }
                else {
                    LOG.warn.format("Using default product size of scale: %s %s %s",
                            product, productSize, contextMessage);
                }
            }
        }

        try {
            return productSizeFactors.getFactor(productSize, productAmount);
        }
        catch (RuntimeException e) {
            throw RestoException.wrap(e).format("Cannot get product size factor for %s %s %s %s", product, productSize, productAmount, contextMessage);
        }
    }

    /**
     * Восстановить коэффициенты размерной шкалы для тех размеров, которые находятся в предыдущей версии сущности,
     * но оказались утеряны.
     *
     * @param newProduct новая версия продукта
     * @param existingProduct старая версия продукта, если null, то ничего не делаем
     */
    public static void restoreMissingFactors(@NotNull Product newProduct, @Nullable Product existingProduct) {
        if (existingProduct == null) {
            return;
        }
        ProductSizeFactors existingFactors = existingProduct.getProductSizeFactors();
        if (existingFactors == null) {
            return;
        }
        ProductSizeFactors newFactors = newProduct.getProductSizeFactors();
        if (newFactors == null) {
            newFactors = new ProductSizeFactors();
        }
        newFactors.restoreMissingFactors(existingFactors);
    }

	public static NutritionComponent getProteinComponent() {
		return getNutritionComponentStrict(PredefinedGuids.NUTRITION_COMPONENT_PROTEIN.getId());
	}

	public static NutritionComponent getFatComponent() {
		return getNutritionComponentStrict(PredefinedGuids.NUTRITION_COMPONENT_FAT.getId());
	}

	public static NutritionComponent getCarbohydrateComponent() {
		return getNutritionComponentStrict(PredefinedGuids.NUTRITION_COMPONENT_CARBOHYDRATE.getId());
	}

	@NotNull
	public static NutritionComponent getNutritionComponentStrict(@NotNull Guid id) {
		NutritionComponent component = RestoServiceLocator.get(EntityManager.class).getStrict(NutritionComponent.class, id);
		return component;
	}

	private static final BigDecimal MULTIPLIER_TO_KILO = new BigDecimal(10);
}
