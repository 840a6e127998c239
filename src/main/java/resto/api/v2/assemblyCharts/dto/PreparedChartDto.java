/*
 * Turns a prepared assembly chart into a value object that is serialized to XML through JAXB and
 * to JSON through Jackson. The static from method builds it, optionally narrowed to one
 * department: it resolves the chart's direct write-off store specification and item list for that
 * department, then converts each item with PreparedChartItemDto.from. The same department is
 * passed down to every item. The public constructor turns the domain's Date values into LocalDate
 * and maps the open-ended maximum date to a null dateTo. The getters expose the stored fields
 * unchanged.
 */
package resto.api.v2.assemblyCharts.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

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

import resto.back.store.StoreSpecification;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.utils.DateUtils;

/**
 * XML output includes only the fields marked XmlElement, since access type NONE detects nothing on
 * its own, while Jackson reads and writes every field directly and ignores the getters, so
 * renaming a getter does not change either format.
 */
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PreparedChartDto {

    @XmlElement
    @Nullable
    private final UUID id;

    @XmlElement
    @NotNull
    private final UUID assembledProductId;

    @XmlElement
    @NotNull
    private final LocalDate dateFrom;

    @XmlElement
    @Nullable
    private final LocalDate dateTo;

    @XmlElement
    @Nullable
    private final StoreSpecificationDto effectiveDirectWriteoffStoreSpecification;

    @XmlElement
    @NotNull
    private final ProductSizeAssemblyStrategyDto productSizeAssemblyStrategy;

    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    @NotNull
    private final List<PreparedChartItemDto> items;

    /**
     * Leaves every field null, including the NotNull ones, until a deserializer fills them; this
     * is why the NotNull getters suppress the constant-conditions inspection.
     */
    @ConstructorWithoutArgs
    protected PreparedChartDto() {
        id = null;
        assembledProductId = null;
        dateFrom = null;
        dateTo = null;

        items = null;
        effectiveDirectWriteoffStoreSpecification = null;
        productSizeAssemblyStrategy = null;
    }

    public PreparedChartDto(@Nullable UUID id,
                            @NotNull UUID assembledProductId,
                            @NotNull Date dateFrom,
                            @NotNull Date dateTo,
                            @Nullable StoreSpecificationDto effectiveDirectWriteoffStoreSpecification,
                            @NotNull ProductSizeAssemblyStrategyDto productSizeAssemblyStrategy,
                            @NotNull List<PreparedChartItemDto> items) {
        this.id = id;
        this.assembledProductId = assembledProductId;
        // Only the date part is kept; DateUtils.toLocalDate does the conversion.
        this.dateFrom = DateUtils.toLocalDate(dateFrom);
        // an open-ended chart is stored with the maximum date
        this.dateTo = DateUtils.MAX_DATE.equals(dateTo) ? null : DateUtils.toLocalDate(dateTo);
        this.effectiveDirectWriteoffStoreSpecification = effectiveDirectWriteoffStoreSpecification;
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
        this.items = items;
    }

    /**
     * A null department exports the chart as a whole; a non-null department yields the chart as
     * that department sees it.
     */
    @NotNull
    public static PreparedChartDto from(@NotNull PreparedAssemblyChart preparedAssemblyChart,
                                        @Nullable DepartmentEntity department) {
        // The chart-wide specification is narrowed with asSatisfiedBy only when a department is
        // given; otherwise it is used as stored.
        StoreSpecification storeSpecification = department == null
                ? preparedAssemblyChart.getEffectiveDirectWriteoffStoreSpecification()
                : preparedAssemblyChart.getEffectiveDirectWriteoffStoreSpecification().asSatisfiedBy(department);

        // With a department, only the items returned by getItemsForDepartment are kept, so the
        // item list can be shorter than the chart's full list.
        Collection<PreparedAssemblyChartItem> items = department == null
                ? preparedAssemblyChart.getItems()
                : preparedAssemblyChart.getItemsForDepartment(department);
        // Items keep the order in which the source collection iterates them; sortWeight is copied,
        // not applied.
        List<PreparedChartItemDto> itemDtos = items.stream()
                .map(pci -> PreparedChartItemDto.from(pci, department))
                .collect(Collectors.toList());

        // Domain ids become plain UUIDs through toUUID, and the raw Date bounds go to the
        // constructor, which applies the maximum-date-to-null rule to dateTo.
        return new PreparedChartDto(
                preparedAssemblyChart.getId().toUUID(),
                preparedAssemblyChart.getProduct().getId().toUUID(),
                preparedAssemblyChart.getDateFrom(),
                preparedAssemblyChart.getDateTo(),
                StoreSpecificationDto.from(storeSpecification),
                ProductSizeAssemblyStrategyDto.valueOf(preparedAssemblyChart.getProductSizeAssemblyStrategy()),
                itemDtos);
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    /**
     * The NotNull contract holds only for instances built by the public constructor or fully
     * filled by deserialization.
     */
    @NotNull
    public UUID getAssembledProductId() {
        //noinspection ConstantConditions
        return assembledProductId;
    }

    @NotNull
    public LocalDate getDateFrom() {
        //noinspection ConstantConditions
        return dateFrom;
    }

    /**
     * Null means the chart has no end date, because the stored date equalled DateUtils.MAX_DATE.
     */
    @Nullable
    public LocalDate getDateTo() {
        return dateTo;
    }

    @Nullable
    public StoreSpecificationDto getEffectiveDirectWriteoffStoreSpecification() {
        return effectiveDirectWriteoffStoreSpecification;
    }

    @NotNull
    public ProductSizeAssemblyStrategyDto getProductSizeAssemblyStrategy() {
        //noinspection ConstantConditions
        return productSizeAssemblyStrategy;
    }

    @NotNull
    public List<PreparedChartItemDto> getItems() {
        //noinspection ConstantConditions
        return items;
    }
}
