/*
 * Resolves an imported choice binding to an existing Product, found by guid and article through
 * the import resolving strategy, and then applies the binding's modifier list to that product. The
 * fields hold the external form. toInternal is the only conversion, and it never creates a
 * product.
 */
package resto.transfer.menu;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.mappings.MappingArgs;

@DataClass
public class ExternalChoiceBindingInfo {

    @DefaultNull
    Guid productGuid;

    @DefaultNull
    String productArticle;

    /**
     * Starts as an empty list, so getModifier does not return null for a binding built without
     * setModifier.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    List<ExternalModifier> modifier = Lists.newArrayList();

    public Guid getProductGuid() {
        return productGuid;
    }

    public void setProductGuid(Guid productGuid) {
        this.productGuid = productGuid;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public void setProductArticle(String productArticle) {
        this.productArticle = productArticle;
    }

    public @org.jetbrains.annotations.NotNull List<ExternalModifier> getModifier() {
        return modifier;
    }

    public void setModifier(@org.jetbrains.annotations.NotNull List<ExternalModifier> modifier) {
        this.modifier = modifier;
    }

    public static Product toInternal(
            ExternalChoiceBindingInfo external,
            ImportResolvingStrategy resolvingStrategy) {
        // The first argument is passed as null, so only the guid and the article take part in the
        // lookup.
        final MappingArgs args =
                ExternalMenuItem.getMappingArgs(null, external.productGuid, external.productArticle);
        final Product product = resolvingStrategy.tryGetEntity(Product.class, args);
        if (product == null) {
            // A missing product stops the import with a user-facing error that names only the
            // article, even when the guid was also given.
            throw new DisplayableException("Can't find product with article: " + external.productArticle);
        }
        // Modifiers are applied only after the product has been found.
        ExternalMenuItem.setModifiers(product, external.modifier, resolvingStrategy);
        return product;
    }
}
