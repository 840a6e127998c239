/*
 * Stores a supplier's price list, keyed by the supplier user, and adds cross-item checks to the
 * inherited validation. validate runs the base checks first and then validateLinks, which sorts
 * the items into two groups and reports duplicates. These are supplier products mapped more than
 * once, and native product and container pairs priced more than once. The supplier is set only by
 * the public constructor and is returned both as the key and by getSupplier.
 */
package resto.back.store.pricelist;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.javatuples.Pair;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

/**
 * Прайс-лист от поставщика.
 * В прайс-листе в элементах указывается
 * соответствие продуктов поставщика нашим и фиксируется цена поставщика для определенного складского контейнера.
 * Прайс-лист имеет дату начала и окончания действия.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        // Clustered on date end and supplier together, with a separate index for supplier-only
        // lookups.
        @TableIndex(columnNames = {"dateTo", "supplier"}, clustered = true),
        @TableIndex(columnNames = {"supplier"}),
})
public class SupplierPriceList extends AbstractIncomingPriceList<User, SupplierPriceListItem> implements CachedEntityWithItems {

    public static final Property<User> SUPPLIER = new Property<>("supplier");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private User supplier;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected SupplierPriceList() {
        this.supplier = null;
    }

    public SupplierPriceList(@org.jetbrains.annotations.NotNull User supplier,
            @org.jetbrains.annotations.NotNull Date dateFrom, @org.jetbrains.annotations.NotNull Date dateTo) {
        super(dateFrom, dateTo);
        this.supplier = supplier;
    }


    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        super.validate(validationInfo);
        validateLinks(validationInfo);
    }

    private void validateLinks(ValidationInfo validationInfo) {
        // Items whose supplier product differs from the native one, or whose container is
        // Guid.EMPTY, grouped by supplier product.
        Multimap<Product, SupplierPriceListItem> supplierProductPriceMap = ArrayListMultimap.create();
        // Items that price the native product itself in a specific container, grouped by the
        // product and container id pair.
        Multimap<Pair<Product, Guid>, SupplierPriceListItem> nativeProductPriceMap = ArrayListMultimap.create();
        for (SupplierPriceListItem item : getItems()) {
            // Example: native A, supplier A and container C goes to the pair map under (A, C).
            // Native A with supplier S goes to the supplier-product map under S, and native A with
            // supplier A and Guid.EMPTY goes there under A.
            if (Objects.equal(item.getNativeProduct(), item.getSupplierProduct())
                    && !Objects.equal(item.getContainerId(), Guid.EMPTY)) {
                nativeProductPriceMap.put(Pair.with(item.getSupplierProduct(), item.getContainerId()), item);
            } else {
                supplierProductPriceMap.put(item.getSupplierProduct(), item);
            }
        }

        for (Map.Entry<Product, Collection<SupplierPriceListItem>> entry : supplierProductPriceMap.asMap().entrySet()) {
            Product supplierProduct = entry.getKey();
            Collection<SupplierPriceListItem> supplierPriceListItems = entry.getValue();
            // A supplier product may appear in only one such item; two items with supplier product
            // S, mapped to natives A and B, give one error for S.
            if (supplierPriceListItems.size() > 1) {
                validationInfo.error(LocalizationUtil.getMessage(
                        RestoServerErrors.SupplierProductReferencedByDifferentNativeProductsInPriceLists,
                        new Object[]{getSupplier().getName(), supplierProduct.getName()}));
            }
        }
        for (Map.Entry<Pair<Product, Guid>, Collection<SupplierPriceListItem>> entry : nativeProductPriceMap.asMap().entrySet()) {
            Product nativeProduct = entry.getKey().getValue0();
            Guid containerGuid = entry.getKey().getValue1();

            Container container = nativeProduct.getContainerById(containerGuid);
            // Guid.EMPTY takes the main unit's name; otherwise the container found by id supplies
            // it, and a missing container leaves the name null.
            String containerName = java.util.Objects.equals(containerGuid, Guid.EMPTY) ?
                    nativeProduct.getMainUnit().getName() : container == null ? null : container.getName();
            if (containerName == null) {
                validationInfo.error(LocalizationUtil.getMessage(
                        RestoServerErrors.ThereAreNoContainerInProduct,
                        new Object[]{entry.getKey().getValue1(), nativeProduct.getName()}));
                // Skips only this pair, since its duplicate error needs a container name; the pairs
                // after it are still checked.
                continue;
            }

            Collection<SupplierPriceListItem> nativeProductItems = entry.getValue();
            // Two items pricing the same product in the same container produce one error naming
            // the supplier, product and container.
            if (nativeProductItems.size() > 1) {

                validationInfo.error(LocalizationUtil.getMessage(
                        RestoServerErrors.MoreThenOneNativeProductWithContainerInPriceList,
                        new Object[]{getSupplier().getName(), nativeProduct.getName(), containerName}));
            }
        }
    }

    @Override
    public User getKey() {
        // The supplier is the key type argument of the base class, so lists are told apart by
        // supplier.
        return supplier;
    }

    @org.jetbrains.annotations.NotNull
    public User getSupplier() {
        return supplier;
    }
}
