/*
 * Lists child groups or child products of a product group. It scans every entity of the requested
 * type from the EntityManager and keeps those whose parent equals the group. The result is sorted
 * by the sort key taken from LoadedProductsDao.
 */
package resto.back.store.dao;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class DbProductsDao implements ProductsDao {
    @Override
    public Collection<ProductGroup> getChildGroups(ProductGroup group) {
        return getChildrenOfType(group, ProductGroup.class);
    }

    @NotNull
    @Override
    public Collection<Product> getChildProducts(ProductGroup group) {
        return getChildrenOfType(group, Product.class);
    }

    @NotNull
    private static <T extends ProductTreeEntity> Collection<T> getChildrenOfType(ProductGroup group, Class<T> cls) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final List<T> result = Lists.newArrayList();
        for (T g : em.getAll(cls)) {
            if (Objects.equal(g.getParent(), group)) {
                result.add(g);
            }
        }
        Collections.sort(result, Ordering.natural().onResultOf(LoadedProductsDao.FUNCTION_SORT_KEY));
        return result;
    }
}
