/*
 * Imports product sizes received from the franchise: name, short name, priority and scale.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.franchise.dto.ProductSizeDto;

/**
 * Maps a product size DTO onto a local ProductSize. The scale is resolved strictly and set only in
 * create, so update changes the name, priority and short name but never moves a size to another
 * scale.
 */
public class ProductSizeImporter extends FranchiseEntityImporter<ProductSizeDto, ProductSize> {

    public ProductSizeImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, ProductSize.class);
    }

    @Override
    @NotNull
    protected ProductSize create(@NotNull ProductSizeDto dto) {
        // A null short name becomes an empty string, here and in update, so the size is never
        // given a null short name.
        return new ProductSize(Guid.next(), generator.getEntityStrict(ProductScale.class, dto.getProductScale()),
                dto.getPriority(), dto.getName(), dto.getShortName() == null ? "" : dto.getShortName());
    }

    @Override
    protected void update(@NotNull ProductSize entity, @NotNull ProductSizeDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setPriority(dto.getPriority());
        entity.setShortName(new LocalizableValue(dto.getShortName() == null ? "" : dto.getShortName()));
    }
}
