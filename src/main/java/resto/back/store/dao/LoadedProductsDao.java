/*
 * Serves as an in-memory lookup layer over products, groups, categories, alcohol classes and
 * service fees. It builds sorted indexed views keyed by parent group, category, article number,
 * GTIN, alcohol class code and service-fee membership, and registers each with the entity manager
 * it is given. Every query method reads one of these views, and the single-result lookups turn
 * multiple matches into exceptions.
 */
package resto.back.store.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.alcohol.AlcoholClass;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.front.ServiceFee;
import resto.front.order.discount.DiscountType;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.MultiIndexedView;

public class LoadedProductsDao implements ProductsDao {

	// Sorts by zero-padded position when set, otherwise by code and name.
	public static final Function<ProductTreeEntity, String> FUNCTION_SORT_KEY = product -> {
		if (product.getPosition() != null) {
			return String.format("%08d", product.getPosition());
		}
		return product.getCode() + '\n' + product.getName();
	};

	private final DefaultIndexedView<AlcoholClass, String, Guid, Guid> indexAlcoholClassByCode;

	/**
	 * Both parent views come from one generic factory, so products and child groups under a parent
	 * are ordered by the same sort key.
	 */
	private final DefaultIndexedView<Product, ProductGroup, String, Guid> indexProductByParent = createIndexParentGroup();
	private final DefaultIndexedView<ProductGroup, ProductGroup, String, Guid> indexGroupByParent = createIndexParentGroup();
	private final DefaultIndexedView<Product, ProductCategory, String, Guid> indexProductByCategory;
	private final DefaultIndexedView<ProductTreeEntity, String, String, Guid> indexProductTreeEntityByArticle;
	private final DefaultIndexedView<Product, String, String, Guid> indexProductByGtin;

	private final MultiIndexedView<ServiceFee, Product, String, Guid> indexProductByServiceFee;
	private final MultiIndexedView<ServiceFee, DiscountType, String, Guid> indexDiscountTypeByServiceFee;

	/**
	 * All views are built before any is registered; the two parent views are already set by their
	 * field initializers when this body runs.
	 */
	public LoadedProductsDao(AbstractMemoryEntityManager entityManager) {
		indexAlcoholClassByCode = new DefaultIndexedView<>("AlcoholClass_code",
				e -> e.getCode(), IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(),
				Entity.FUNCTION_ID, Ordering.natural(),
				Entity.FUNCTION_ID, Ordering.natural(), true);

		// The key is compared by identity, so lookups need the same category instances the
		// products hold; the sort function maps null to an empty string rather than failing.
		indexProductByCategory = new DefaultIndexedView<>("Product_category",
				Product::getCategory, IndexHashingStrategy.IDENTITY,
				Predicates.alwaysTrue(), Entity.FUNCTION_ID, Ordering.natural(),
				e -> e != null ? e.getName() : "", Ordering.natural()
		);

		// The name-based sort function casts each entity, so anything indexed here that is not a
		// LocalizableNamePersistedEntity would throw ClassCastException.
		indexProductTreeEntityByArticle = new DefaultIndexedView<>("ProductTreeEntity_num",
				e -> e.getNum(), IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(),
				Entity.FUNCTION_ID, Ordering.natural(),
				e -> ((LocalizableNamePersistedEntity) e).getName(),
				Ordering.natural()
		);

		indexProductByGtin = new DefaultIndexedView<>("Product_gtin",
				Product::getGtin, IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(),
				Entity.FUNCTION_ID, Ordering.natural(),
				e -> ((LocalizableNamePersistedEntity) e).getName(),
				Ordering.natural()
		);

		// Deleted service fees are filtered out, so a product maps only to live fees.
		indexProductByServiceFee = new MultiIndexedView<>("Product_serviceFee",
				ServiceFee.FUNCTION_SERVICES, IndexHashingStrategy.IDENTITY,
				Predicates.not(PersistedEntity::isDeleted), Entity.FUNCTION_ID, Ordering.natural(),
				e -> ((LocalizableNamePersistedEntity) e).getName(), Ordering.natural());

		indexDiscountTypeByServiceFee = new MultiIndexedView<>("DiscountType_serviceFee",
				ServiceFee.FUNCTION_DISCOUNTS, IndexHashingStrategy.IDENTITY,
				Predicates.not(PersistedEntity::isDeleted), Entity.FUNCTION_ID, Ordering.natural(),
				e -> ((LocalizableNamePersistedEntity) e).getName(), Ordering.natural());

		// The alcohol class view is the only one given the trailing true argument, and it is the
		// only one read through getUniqueElement by a plain key.
		entityManager.addIndexedView(AlcoholClass.class, indexAlcoholClassByCode);
		entityManager.addIndexedView(Product.class, indexProductByParent);
		entityManager.addIndexedView(Product.class, indexProductByCategory);
		entityManager.addIndexedView(ProductTreeEntity.class, indexProductTreeEntityByArticle);
		entityManager.addIndexedView(Product.class, indexProductByGtin);
		entityManager.addIndexedView(ProductGroup.class, indexGroupByParent);

		entityManager.addIndexedView(ServiceFee.class, indexProductByServiceFee);
		entityManager.addIndexedView(ServiceFee.class, indexDiscountTypeByServiceFee);
	}

	private static <T extends ProductTreeEntity> DefaultIndexedView<T, ProductGroup, String, Guid> createIndexParentGroup() {
		return new DefaultIndexedView<>("Product_parent",
				ProductTreeEntity::getParent, IndexHashingStrategy.IDENTITY, Predicates.alwaysTrue(),
				Entity.FUNCTION_ID, Ordering.natural(),
				FUNCTION_SORT_KEY, Ordering.natural()
		);
	}

	@Nullable
	public AlcoholClass tryGetAlcoholClassByCode(@Nullable String code) {
		// A null code returns null without touching the index.
		return code == null ? null : indexAlcoholClassByCode.getUniqueElement(code);
	}

	@Override
	public Collection<ProductGroup> getChildGroups(ProductGroup group) {
		return indexGroupByParent.getAll(group);
	}

	@NotNull
	@Override
	public Collection<Product> getChildProducts(ProductGroup group) {
		return indexProductByParent.getAll(group);
	}

	@NotNull
	public Collection<Product> getChildProducts(Collection<ProductGroup> groups) {
		return indexProductByParent.getAll(groups);
	}

	@NotNull
	public Collection<Product> getProductsByCategory(Collection<ProductCategory> productCategories) {
		return indexProductByCategory.getAll(productCategories);
	}

	@Nullable
	public Product getProductByArticleNum(String article, @Nullable Boolean supplierProduct) {
		// The outer-flag filter is chained after the product predicate, so its cast to Product
		// only runs on entities that already passed that check.
		Predicate<ProductTreeEntity> productFilter = ProductTreeEntity.PRODUCT_PREDICATE;
		if (supplierProduct != null) {
			// null accepts any product, true keeps only outer products, and false keeps only
			// non-outer ones.
			productFilter = productFilter.and(p -> (supplierProduct && ((Product) p).isOuter()) || (!supplierProduct && !((Product) p).isOuter()));
		}
		// The cast is sound because the filter passes only products.
		return (Product) getProductTreeEntityByNum(article, productFilter);
	}

	@Nullable
	public ProductGroup getProductGroupByArticleNum(String article) {
		return (ProductGroup) getProductTreeEntityByNum(article, ProductTreeEntity.PRODUCT_GROUP_PREDICATE);
	}

	// Prefers a single non-deleted match; falls back to a single deleted one.
	@Nullable
	private ProductTreeEntity getProductTreeEntityByNum(String article, @NotNull Predicate<ProductTreeEntity> filter) {
		// Matches are split by deleted flag so that a live entity always wins over deleted ones
		// sharing its article.
		final List<ProductTreeEntity> actualSubSet = new ArrayList<>();
		final List<ProductTreeEntity> deletedSubSet = new ArrayList<>();

		// Example: two live matches throw even if a deleted one exists; no live match and one
		// deleted match returns that deleted entity.
		indexProductTreeEntityByArticle.getAll(article).stream().filter(filter)
				.forEachOrdered(p -> (p.isDeleted() ? deletedSubSet : actualSubSet).add(p));

		if (actualSubSet.size() == 1) {
			return actualSubSet.get(0);
		} else if (actualSubSet.size() > 1) {
			throw new DuplicateNumException("One entity expected for article=%s but %d found: %s",
					article, actualSubSet.size(), actualSubSet);
		} else if (deletedSubSet.size() == 1) {
			return deletedSubSet.get(0);
		} else if (deletedSubSet.size() > 1) {
			throw new DuplicateNumException("One entity expected for article=%s but %d found: %s",
					article, deletedSubSet.size(), deletedSubSet);
		} else {
			return null;
		}
	}

	@Nullable
	public Product getProductByGtin(@NotNull String gtin) {
		// The GTIN view holds deleted products too, since its filter accepts everything.
		final Collection<Product> products = indexProductByGtin.getAll(gtin);

		if (products.isEmpty()) {
			return null;
		} else if (products.size() > 1) {
			// More than one match throws, and the message carries the count rather than the
			// products.
			throw RestoException.format("One product expected for gtin=%s but found: %s", gtin, products.size());
		}
		return products.iterator().next();
	}

	@Nullable
	public ServiceFee getServiceFee(@NotNull Product product) {
		// The product is looked up as a member of each fee's services, so the result is the single
		// live fee that lists it.
		return indexProductByServiceFee.getUniqueElement(product);
	}

	@Nullable
	public ServiceFee getServiceFee(@NotNull DiscountType discountType) {
		// Works like the product overload but over the fees' discount types.
		return indexDiscountTypeByServiceFee.getUniqueElement(discountType);
	}

}
