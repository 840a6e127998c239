/*
 * Imports product categories received from the franchise: the name.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductCategory;
import resto.db.Guid;
import resto.franchise.dto.ProductCategoryDto;

/**
 * Maps a product category DTO onto a local one. create gives it a new local id and the name, and
 * update rewrites only the local name, so the name is the single field the import changes.
 */
public class ProductCategoryImporter extends FranchiseEntityImporter<ProductCategoryDto, ProductCategory> {

    public ProductCategoryImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, ProductCategory.class);
    }

    @Override
    @NotNull
    protected ProductCategory create(@NotNull ProductCategoryDto dto) {
        return new ProductCategory(Guid.next(), dto.getName());
    }

    @Override
    protected void update(@NotNull ProductCategory entity, @NotNull ProductCategoryDto dto) {
        entity.setNameLocal(dto.getName());
    }
}
