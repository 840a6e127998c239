/*
 * Imports product item categories received from the franchise: name, short name and code.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductItemCategory;
import resto.db.Guid;
import resto.franchise.dto.ProductItemCategoryDto;

/**
 * Maps a product item category DTO onto a local one. create takes a new local id, the code, the
 * name and the short name, plus a constant false. update rewrites the code, name and short name
 * but leaves that constant as it is.
 */
public class ProductItemCategoryImporter extends FranchiseEntityImporter<ProductItemCategoryDto, ProductItemCategory> {

    public ProductItemCategoryImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, ProductItemCategory.class);
    }

    @Override
    @NotNull
    protected ProductItemCategory create(@NotNull ProductItemCategoryDto dto) {
        return new ProductItemCategory(Guid.next(), dto.getCode(), dto.getName(), dto.getShortName(), false);
    }

    @Override
    protected void update(@NotNull ProductItemCategory entity, @NotNull ProductItemCategoryDto dto) {
        entity.setCode(dto.getCode());
        entity.setName(dto.getName());
        entity.setShortName(dto.getShortName());
    }
}
