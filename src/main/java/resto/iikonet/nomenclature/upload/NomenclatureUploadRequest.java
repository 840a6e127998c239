/*
 * Collects the nomenclature entities for one upload (products, groups, hierarchies, categories,
 * scales and sizes) in six append-only lists. Client id, known server id and the reload flag pass
 * straight to UploadRequest. Callers fill the request through the add methods. The getters return
 * the live lists, so anything changed through them changes the request itself. hasChanges looks at
 * only three of the lists, and imagesCount is a separate counter that only the caller sets.
 */
package resto.iikonet.nomenclature.upload;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.UploadRequest;

public class NomenclatureUploadRequest extends UploadRequest {

    /**
     * Each list is final and created here, so it is never null. LinkedList keeps insertion order,
     * and nothing removes duplicates, so adding the same item twice sends it twice.
     */
    @NotNull
    private final List<ProductUpload> products = new LinkedList<>();

    @NotNull
    private final List<ProductsGroupUpload> groups = new LinkedList<>();

    @NotNull
    private final List<ProductsHierarchyUpload> productHierarchies = new LinkedList<>();

    @NotNull
    private final List<ProductCategoryUpload> productCategories = new LinkedList<>();

    @NotNull
    private final List<ProductScaleUpload> productScales = new LinkedList<>();

    @NotNull
    private final List<ProductSizeUpload> productSizes = new LinkedList<>();

    /**
     * javax.persistence.Transient keeps this field out of JPA persistent state. It stays at 0
     * until setImagesCount is called.
     */
    @Transient
    private int imagesCount = 0;

    public NomenclatureUploadRequest(@NotNull String clientId, UUID knownServerId, boolean forceReload) {
        super(clientId, knownServerId, forceReload);
    }

    /**
     * A null varargs array makes Collections.addAll throw NullPointerException before anything is
     * added. Null elements inside the array are stored as they are.
     */
    public void addProducts(ProductUpload... ps) {
        Collections.addAll(products, ps);
    }

    public void addProducts(@NotNull Collection<ProductUpload> productsToAdd) {
        products.addAll(productsToAdd);
    }

    public void addProductHierarchies(ProductsHierarchyUpload... productHierarchiesToAdd) {
        Collections.addAll(productHierarchies, productHierarchiesToAdd);
    }

    public void addProductHierarchies(@NotNull Collection<ProductsHierarchyUpload> productHierarchiesToAdd) {
        productHierarchies.addAll(productHierarchiesToAdd);
    }

    public void addGroups(@NotNull Collection<ProductsGroupUpload> groupsToAdd) {
        groups.addAll(groupsToAdd);
    }

    public void addGroups(@NotNull ProductsGroupUpload... groupsToAdd) {
        Collections.addAll(groups, groupsToAdd);
    }

    public void addProductCategories(@NotNull Collection<ProductCategoryUpload> productCategoriesToAdd) {
        productCategories.addAll(productCategoriesToAdd);
    }

    public void addProductCategory(@NotNull ProductCategoryUpload productCategoryToAdd) {
        Collections.addAll(productCategories, productCategoryToAdd);
    }

    @NotNull
    public List<ProductUpload> getProducts() {
        return products;
    }

    @NotNull
    public List<ProductsHierarchyUpload> getProductHierarchies() {
        return productHierarchies;
    }

    @NotNull
    public List<ProductsGroupUpload> getGroups() {
        return groups;
    }

    /**
     * Only hierarchies, products and groups count here. Example: a request holding one scale and
     * two categories but no products, groups or hierarchies returns false.
     */
    public boolean hasChanges() {
        return !productHierarchies.isEmpty() || !products.isEmpty() || !groups.isEmpty();
    }

    public void setImagesCount(int imagesCount) {
        this.imagesCount = imagesCount;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    @NotNull
    public List<ProductCategoryUpload> getProductCategories() {
        return productCategories;
    }

    @NotNull
    public List<ProductScaleUpload> getProductScales() {
        return productScales;
    }

    public void addProductScales(@NotNull Collection<ProductScaleUpload> productScalesToAdd) {
        productScales.addAll(productScalesToAdd);
    }

    public void addProductScale(@NotNull ProductScaleUpload productScaleToAdd) {
        Collections.addAll(productScales, productScaleToAdd);
    }

    public void addProductSizes(@NotNull Collection<ProductSizeUpload> productSizesToAdd) {
        productSizes.addAll(productSizesToAdd);
    }

    public void addProductSize(@NotNull ProductSizeUpload productSizeToAdd) {
        Collections.addAll(productSizes, productSizeToAdd);
    }
}
