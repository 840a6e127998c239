/*
 * Converts assembly charts between the store entity AssemblyChart and a transfer object that is
 * written out as XML or JSON. `from` builds the object from an entity and can narrow the items and
 * the direct write-off store specification to one department. `to` builds a new entity from the
 * object. It resolves the product by id and converts every item through AssemblyChartItemDto. An
 * open-ended end date is DateUtils.MAX_DATE in the entity but null here, and both directions
 * translate between the two. Required values are final and set once in the constructor, while the
 * five text fields are set through setters after construction.
 */
package resto.api.v2.assemblyCharts.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.helper.EntityResolverHelper;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.StoreSpecification;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.DateUtils;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AssemblyChartDto {

    @XmlElement
    private final @Nullable UUID id;

    @XmlElement
    private final @NotNull UUID assembledProductId;

    @XmlElement
    private final @NotNull LocalDate dateFrom;

    @XmlElement
    private final @Nullable LocalDate dateTo;

    @XmlElement
    private final @NotNull BigDecimal assembledAmount;

    @XmlElement
    private final @NotNull ProductWriteoffStrategyDto productWriteoffStrategy;

    @XmlElement
    private final @Nullable StoreSpecificationDto effectiveDirectWriteoffStoreSpecification;

    @XmlElement
    private final @NotNull ProductSizeAssemblyStrategyDto productSizeAssemblyStrategy;

    /**
     * Items are nested under one "items" element, with each entry written as an "item" element.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    private final @NotNull List<AssemblyChartItemDto> items;

    /**
     * These text fields are not final and are not constructor arguments, so they stay null until a
     * setter fills them.
     */
    @XmlElement
    private String technologyDescription;

    @XmlElement
    private String description;

    @XmlElement
    private String appearance;

    @XmlElement
    private String organoleptic;

    @XmlElement
    private String outputComment;

    @ConstructorWithoutArgs
    protected AssemblyChartDto() {
        id = null;
        assembledProductId = null;
        dateFrom = null;
        dateTo = null;
        items = null;
        assembledAmount = null;
        productWriteoffStrategy = null;
        effectiveDirectWriteoffStoreSpecification = null;
        productSizeAssemblyStrategy = null;
    }

    /**
     * dateFrom and dateTo arrive as java.util.Date and are stored as LocalDate through
     * DateUtils.toLocalDate. Only dateTo may end up null.
     */
    public AssemblyChartDto(
            @Nullable final UUID id,
            @NotNull final UUID assembledProductId,
            @NotNull final Date dateFrom,
            @NotNull final Date dateTo,
            @NotNull final BigDecimal assembledAmount,
            @NotNull final ProductWriteoffStrategyDto productWriteoffStrategy,
            @Nullable final StoreSpecificationDto effectiveDirectWriteoffStoreSpecification,
            @NotNull final ProductSizeAssemblyStrategyDto productSizeAssemblyStrategy,
            @NotNull final List<AssemblyChartItemDto> items) {
        this.id = id;
        this.assembledProductId = assembledProductId;
        this.dateFrom = DateUtils.toLocalDate(dateFrom);
        // Only a value equal to DateUtils.MAX_DATE means "no end" and becomes null. Any other
        // date, even a far-future one, is converted and kept.
        this.dateTo = DateUtils.MAX_DATE.equals(dateTo) ? null : DateUtils.toLocalDate(dateTo);
        this.assembledAmount = assembledAmount;
        this.productWriteoffStrategy = productWriteoffStrategy;
        this.effectiveDirectWriteoffStoreSpecification = effectiveDirectWriteoffStoreSpecification;
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
        this.items = items;
    }

    /**
     * When department is null, `from` takes all items and an undepartmented store specification.
     * Otherwise it takes the department's items, falling back to the base items, and that same
     * department is passed to every item conversion and to asSatisfiedBy.
     */
    public static @NotNull AssemblyChartDto from(
            @NotNull final AssemblyChart assemblyChart,
            @Nullable final DepartmentEntity department) {
        final Collection<AssemblyChartItem> items = department == null
                ? assemblyChart.getItems()
                : assemblyChart.getItemsForDepartmentOrBaseItems(department);

        final List<AssemblyChartItemDto> itemDtos = items
                .stream()
                .map(aci -> AssemblyChartItemDto.from(aci, department))
                .collect(Collectors.toList());

        // Взятие нужного StoreSpecification (так как оно может различаться в зависимости от department)
        final StoreSpecification directStoreSpecification = assemblyChart
                .getEffectiveDirectWriteoffStoreSpecification()
                .asSatisfiedBy(department);

        // Entity ids are converted to UUIDs. The write-off and size-assembly strategies are mapped
        // to their DTO forms through valueOf on the entity's values.
        final AssemblyChartDto dto = new AssemblyChartDto(
                assemblyChart.getId().toUUID(),
                assemblyChart.getProduct().getId().toUUID(),
                assemblyChart.getDateFrom(),
                assemblyChart.getDateTo(),
                assemblyChart.getAssembledAmount(),
                ProductWriteoffStrategyDto.valueOf(assemblyChart.getWriteoffStrategy()),
                StoreSpecificationDto.from(directStoreSpecification),
                ProductSizeAssemblyStrategyDto.valueOf(assemblyChart.getProductSizeAssemblyStrategy()),
                itemDtos);
        // Text fields are copied after construction because the constructor has no parameters for
        // them.
        dto.setTechnologyDescription(assemblyChart.getTechnologyDescription());
        dto.setDescription(assemblyChart.getDescription());
        dto.setAppearance(assemblyChart.getAppearance());
        dto.setOrganoleptic(assemblyChart.getOrganoleptic());
        dto.setOutputComment(assemblyChart.getOutputComment());
        return dto;
    }

    /**
     * The chart gets a fresh Guid when createNewId is true or the object has no id. Otherwise it
     * reuses the given id. For example, createNewId=false with id null still produces a new Guid.
     * createNewId is also passed to every item, so a copy gets new ids throughout.
     */
    public static AssemblyChart to(AssemblyChartDto assemblyChartDto, boolean createNewId) {
        final Guid assemblyChartId = createNewId || assemblyChartDto.getId() == null
                ? Guid.next()
                : Guid.fromUUID(assemblyChartDto.getId());

        final Product product = EntityResolverHelper.resolveProduct(assemblyChartDto.getAssembledProductId(), null, false);

        final AssemblyChart assemblyChart = new AssemblyChart(
                assemblyChartId,
                DateUtils.toDate(assemblyChartDto.getDateFrom()),
                product,
                assemblyChartDto.getProductSizeAssemblyStrategy().getProductSizeAssemblyStrategy());

        // This reverses the constructor's mapping: a null dateTo becomes DateUtils.MAX_DATE again,
        // so a round trip keeps a chart open-ended.
        assemblyChart.setDateTo(assemblyChartDto.getDateTo() == null
                ? DateUtils.MAX_DATE
                : DateUtils.toDate(assemblyChartDto.getDateTo()));

        assemblyChart.setAssembledAmount(assemblyChartDto.getAssembledAmount());
        assemblyChart.setWriteoffStrategy(assemblyChartDto
                .getProductWriteoffStrategy()
                .getProductWriteoffStrategy());

        // The effective specification, which `from` may have narrowed to one department, is stored
        // as the new chart's direct specification.
        assemblyChart.setDirectWriteoffStoreSpecification(
                StoreSpecificationDto.to(assemblyChartDto.getEffectiveDirectWriteoffStoreSpecification()));

        assemblyChart.setTechnologyDescription(assemblyChartDto.getTechnologyDescription());
        assemblyChart.setDescription(assemblyChartDto.getDescription());
        assemblyChart.setAppearance(assemblyChartDto.getAppearance());
        assemblyChart.setOrganoleptic(assemblyChartDto.getOrganoleptic());
        assemblyChart.setOutputComment(assemblyChartDto.getOutputComment());

        // Items are added in list order through addItem. An empty list yields a chart with no
        // items.
        assemblyChartDto.getItems().stream().forEach(item -> assemblyChart.addItem(
                AssemblyChartItemDto.to(item, createNewId)));

        return assemblyChart;
    }

    public @Nullable UUID getId() {
        return id;
    }

    public @NotNull UUID getAssembledProductId() {
        return assembledProductId;
    }

    public @NotNull LocalDate getDateFrom() {
        return dateFrom;
    }

    public @Nullable LocalDate getDateTo() {
        return dateTo;
    }

    public @NotNull BigDecimal getAssembledAmount() {
        return assembledAmount;
    }

    public @NotNull ProductWriteoffStrategyDto getProductWriteoffStrategy() {
        return productWriteoffStrategy;
    }

    public @Nullable StoreSpecificationDto getEffectiveDirectWriteoffStoreSpecification() {
        return effectiveDirectWriteoffStoreSpecification;
    }

    public @NotNull ProductSizeAssemblyStrategyDto getProductSizeAssemblyStrategy() {
        return productSizeAssemblyStrategy;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public @NotNull List<AssemblyChartItemDto> getItems() {
        return items;
    }

    public String getTechnologyDescription() {
        return technologyDescription;
    }

    /**
     * `from` uses this and the other text setters after construction. Any of them can be set to
     * null, and `to` copies null through unchanged.
     */
    public void setTechnologyDescription(String technologyDescription) {
        this.technologyDescription = technologyDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppearance() {
        return appearance;
    }

    public void setAppearance(String appearance) {
        this.appearance = appearance;
    }

    public String getOrganoleptic() {
        return organoleptic;
    }

    public void setOrganoleptic(String organoleptic) {
        this.organoleptic = organoleptic;
    }

    public String getOutputComment() {
        return outputComment;
    }

    public void setOutputComment(String outputComment) {
        this.outputComment = outputComment;
    }
}
