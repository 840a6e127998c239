/*
 * Imports assembly charts (technological charts) received from the franchise: the product, the
 * validity dates, the assembled amount, the texts, the write-off and size strategies, and the
 * ingredient items, which replace the local ones.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.Guid;
import resto.franchise.dto.AssemblyChartDto;
import resto.franchise.dto.AssemblyChartItemDto;

/**
 * Importer for AssemblyChartDto. Every referenced product goes through the generator, so a product
 * DTO in the same message is imported before the chart.
 */
public class AssemblyChartImporter extends FranchiseEntityImporter<AssemblyChartDto, AssemblyChart> {

    @NotNull
    private final FranchiseReplicationEntityUpdateContext context;

    public AssemblyChartImporter(@NotNull FranchiseImportEntityGenerator generator,
                                 @NotNull FranchiseReplicationEntityUpdateContext context) {
        super(generator, AssemblyChart.class);
        this.context = context;
    }

    @Override
    @NotNull
    protected AssemblyChart create(@NotNull AssemblyChartDto dto) {
        // getEntityStrict throws IllegalStateException when the product is neither in this message
        // nor found locally. Only dateFrom, product and size strategy are set here; update fills
        // the remaining fields.
        return new AssemblyChart(Guid.next(), dto.getDateFrom(), generator.getEntityStrict(Product.class, dto.getProduct()),
                dto.getProductSizeAssemblyStrategy());
    }

    @Override
    protected void update(@NotNull AssemblyChart entity, @NotNull AssemblyChartDto dto) {
        // Product and dates are reassigned on each import, so a chart can move to another product.
        entity.setProduct(generator.getEntityStrict(Product.class, dto.getProduct()));
        entity.setDateFrom(dto.getDateFrom());
        entity.setDateTo(dto.getDateTo());
        entity.setAssembledAmount(dto.getAssembledAmount());
        entity.setTechnologyDescription(dto.getTechnologyDescription());
        entity.setDescription(dto.getDescription());
        entity.setAppearance(dto.getAppearance());
        entity.setOrganoleptic(dto.getOrganoleptic());
        entity.setOutputComment(dto.getOutputComment());
        entity.setWriteoffStrategy(dto.getWriteoffStrategy());
        entity.setProductSizeAssemblyStrategy(dto.getProductSizeAssemblyStrategy());
        // Local items are dropped and rebuilt from the DTO. Each rebuilt item gets a new Guid, so
        // item ids change on every import.
        entity.getItems().clear();
        for (AssemblyChartItemDto itemDto : dto.getItems()) {
            // The item's product must resolve, but its size may be null, for example when the DTO
            // has no size id. A null sort weight becomes 0.
            entity.addItem(new AssemblyChartItem(Guid.next(),
                    generator.getEntityStrict(Product.class, itemDto.getProduct()),
                    generator.getEntity(ProductSize.class, itemDto.getProductSize()),
                    itemDto.getAmountIn(), itemDto.getAmountMiddle(), itemDto.getAmountOut(),
                    itemDto.getSortWeight() == null ? 0 : itemDto.getSortWeight(),
                    itemDto.getPackageCount(), itemDto.getPackageTypeId()));
        }
    }
}
