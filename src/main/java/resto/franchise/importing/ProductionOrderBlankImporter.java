/*
 * Imports production order blanks received from the franchise: name, comment, validity dates and
 * the tabs with their lines, which replace the local ones. A tab orders for the franchise store
 * the sender named, and a line's container is found among the product's containers by its
 * franchise id.
 */
package resto.franchise.importing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.chain.production.ProductionOrderBlank;
import resto.chain.production.ProductionOrderBlankItem;
import resto.chain.production.ProductionOrderBlankTab;
import resto.db.Guid;
import resto.franchise.dto.ProductionOrderBlankDto;

/**
 * Maps a production order blank DTO onto a local blank. create needs only the dates and assigns a
 * new local id. update sets the name, comment and dates, stamps the change time, and rebuilds
 * every tab and line from the DTO. A line's container is resolved against the product's own
 * container list, not through the generator.
 */
public class ProductionOrderBlankImporter extends FranchiseEntityImporter<ProductionOrderBlankDto, ProductionOrderBlank> {

    @NotNull
    private final FranchiseReplicationEntityUpdateContext context;

    public ProductionOrderBlankImporter(@NotNull FranchiseImportEntityGenerator generator,
                                        @NotNull FranchiseReplicationEntityUpdateContext context) {
        super(generator, ProductionOrderBlank.class);
        this.context = context;
    }

    @Override
    @NotNull
    protected ProductionOrderBlank create(@NotNull ProductionOrderBlankDto dto) {
        // A missing start or end date becomes the current moment, here and in update, so the blank
        // never gets a null date from the import.
        return new ProductionOrderBlank(Guid.next(), orNow(dto.getDateStart()), orNow(dto.getDateEnd()));
    }

    @Override
    protected void update(@NotNull ProductionOrderBlank entity, @NotNull ProductionOrderBlankDto dto) {
        entity.setBlankName(dto.getName());
        entity.setComment(dto.getComment());
        entity.setDateStart(orNow(dto.getDateStart()));
        entity.setDateEnd(orNow(dto.getDateEnd()));
        // The change date comes from the local clock at import time, not from the DTO, so every
        // import marks the blank as changed.
        entity.setDateChanged(new Date());
        // The old tabs are dropped before the DTO tabs are added, so the blank ends with exactly
        // the received tabs, in DTO order.
        entity.getBlankTabs().clear();
        for (ProductionOrderBlankDto.Tab tabDto : dto.getTabs()) {
            ProductionOrderBlankTab tab = new ProductionOrderBlankTab(tabDto.getName(), tabDto.getNum(),
                    tabDto.getStoreId() == null ? null : Guid.fromUUID(tabDto.getStoreId()));
            List<ProductionOrderBlankItem> items = new ArrayList<>();
            for (ProductionOrderBlankDto.Item itemDto : tabDto.getItems()) {
                Product product = generator.getEntityStrict(Product.class, itemDto.getProductId());
                // Each line gets a fresh local id on every import, so line ids do not carry over
                // from one import to the next.
                items.add(new ProductionOrderBlankItem(Guid.next(), product,
                        findContainer(product, itemDto.getContainerId()), itemDto.getPosition(), itemDto.getComment()));
            }
            tab.setBlankItems(items);
            entity.getBlankTabs().add(tab);
        }
    }

    @NotNull
    private static Date orNow(@Nullable Date date) {
        return date == null ? new Date() : date;
    }

    @Nullable
    private static Container findContainer(@NotNull Product product, @Nullable UUID franchiseId) {
        if (franchiseId == null) {
            return null;
        }
        Guid guid = Guid.fromUUID(franchiseId);
        for (Container container : product.getContainers()) {
            // A container matches by either its franchise unique id or its local id, so both kinds
            // of reference resolve. The first match in the product's list is returned, and an
            // unmatched or null id gives null.
            if (guid.equals(container.getFranchiseUniqueId()) || guid.equals(container.getId())) {
                return container;
            }
        }
        return null;
    }
}
