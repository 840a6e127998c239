/*
 * Imports menu templates received from the franchise: name, comment, period schedule and the price
 * table (products and sizes with their base price and the prices of client price categories),
 * which replaces the local one.
 */
package resto.franchise.importing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.menu.MenuTemplate;
import resto.chain.menu.MenuTemplateItem;
import resto.db.Guid;
import resto.franchise.dto.MenuTemplateDto;
import resto.franchise.dto.MenuTemplateItemDto;
import resto.front.order.discount.DiscountPeriod;

/**
 * Maps a menu template DTO onto a local MenuTemplate. create sets only the name and the comment,
 * under a new local id. update rewrites every field: it resolves the period schedule, the
 * products, the sizes and the price categories through the shared generator, then swaps in a
 * freshly built price table.
 */
public class MenuTemplateImporter extends FranchiseEntityImporter<MenuTemplateDto, MenuTemplate> {

    @NotNull
    private final FranchiseReplicationEntityUpdateContext context;

    public MenuTemplateImporter(@NotNull FranchiseImportEntityGenerator generator,
                                @NotNull FranchiseReplicationEntityUpdateContext context) {
        super(generator, MenuTemplate.class);
        this.context = context;
    }

    @Override
    @NotNull
    protected MenuTemplate create(@NotNull MenuTemplateDto dto) {
        return new MenuTemplate(Guid.next(), dto.getName(), dto.getComment());
    }

    @Override
    protected void update(@NotNull MenuTemplate entity, @NotNull MenuTemplateDto dto) {
        entity.setName(dto.getName());
        entity.setComment(dto.getComment());
        // The schedule, like the product size below, goes through the non-strict getEntity,
        // whereas the product and the price categories use getEntityStrict.
        entity.setPeriodSchedule(generator.getEntity(DiscountPeriod.class, dto.getPeriodSchedule()));
        List<MenuTemplateItem> priceTable = new ArrayList<>();
        for (MenuTemplateItemDto itemDto : dto.getPriceTable()) {
            // Category prices are keyed by the local ClientPriceCategory. When the DTO's map is
            // null this map stays empty, and the line then carries only its base-category price.
            Map<ClientPriceCategory, BigDecimal> prices = new HashMap<>();
            if (itemDto.getPricesForCategories() != null) {
                for (Map.Entry<UUID, BigDecimal> price : itemDto.getPricesForCategories().entrySet()) {
                    prices.put(generator.getEntityStrict(ClientPriceCategory.class, price.getKey()), price.getValue());
                }
            }
            // Each line takes the DTO's num, product, size and base price, plus the map built
            // above. For example, a DTO line with prices for two categories yields a two-entry map
            // here.
            priceTable.add(new MenuTemplateItem(itemDto.getNum(),
                    generator.getEntityStrict(Product.class, itemDto.getProduct()),
                    generator.getEntity(ProductSize.class, itemDto.getProductSize()),
                    itemDto.getPriceForBaseCategory(), prices));
        }
        entity.setPriceTable(priceTable);
    }
}
