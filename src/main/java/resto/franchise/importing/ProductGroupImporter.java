/*
 * Imports product groups received from the franchise: the nomenclature fields shared with products,
 * with the product category and tax category only when the replication task carried them.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductGroup;
import resto.db.Guid;
import resto.franchise.ProductGroupReplicatableField;
import resto.franchise.dto.ProductGroupDto;

public class ProductGroupImporter extends FranchiseEntityImporter<ProductGroupDto, ProductGroup> {

    @NotNull
    private final FranchiseReplicationEntityUpdateContext context;

    public ProductGroupImporter(@NotNull FranchiseImportEntityGenerator generator,
                                @NotNull FranchiseReplicationEntityUpdateContext context) {
        super(generator, ProductGroup.class);
        this.context = context;
    }

    @Override
    @NotNull
    protected ProductGroup create(@NotNull ProductGroupDto dto) {
        return new ProductGroup(Guid.next(), dto.getName() == null ? "" : dto.getName(), null);
    }

    @Override
    protected void update(@NotNull ProductGroup entity, @NotNull ProductGroupDto dto) {
        ProductTreeEntities.update(generator, entity, dto,
                context.isReplicated(ProductGroupReplicatableField.CATEGORY),
                context.isReplicated(ProductGroupReplicatableField.TAX_CATEGORY));
    }
}
