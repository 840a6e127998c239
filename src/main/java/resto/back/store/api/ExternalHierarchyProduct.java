/*
 * Tree node that refers to a Product, which ExternalHierarchy.getAllProducts picks out by type;
 * the flag needUpdateByNomenclature defaults to false and has no setter here.
 */
package resto.back.store.api;

import javax.validation.constraints.NotNull;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultBool;

@DataClass
public class ExternalHierarchyProduct extends ExternalHierarchyTreeEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    @DefaultBool(false)
    private boolean needUpdateByNomenclature;

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public boolean isNeedUpdateByNomenclature() {
        return needUpdateByNomenclature;
    }
}
