/*
 * Imports product scales received from the franchise: the name and the default size (imported
 * first when it came in the same message).
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.db.Guid;
import resto.franchise.dto.ProductScaleDto;

public class ProductScaleImporter extends FranchiseEntityImporter<ProductScaleDto, ProductScale> {

    public ProductScaleImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, ProductScale.class);
    }

    @Override
    @NotNull
    protected ProductScale create(@NotNull ProductScaleDto dto) {
        return new ProductScale(Guid.next(), dto.getName());
    }

    @Override
    protected void update(@NotNull ProductScale entity, @NotNull ProductScaleDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setDefaultProductSize(generator.getEntity(ProductSize.class, dto.getDefaultProductSize()));
    }
}
