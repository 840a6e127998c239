/*
 * Copies an assembly chart entity into an XML-bound assemblyChart element: validity dates,
 * assembled amount, descriptive texts, a list of component items, a write-off strategy, the
 * product UUID and the size assembly strategy. All data is taken in the one public constructor.
 * That constructor converts each chart item into an AssemblyChartItemDto and works out the
 * write-off strategy from the chart's direct write-off store specification when one exists.
 * Getters return the stored values as they are, including the live items list.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.StoreSpecification;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;

/**
 * The field defaults, an assembled amount of one and empty texts, only remain in instances made by
 * the no-argument constructor; the public constructor overwrites them with whatever the entity
 * returns.
 */
@XmlRootElement(name = "assemblyChart")
@XmlAccessorType(XmlAccessType.FIELD)
public class AssemblyChartDto extends ReplicationEntityDto {

    /**
     * Дата начала действия технологической карты.
     */
    @NotNull
    private Date dateFrom;

    /**
     * Дата окончания действия технологической карты.
     */
    @NotNull
    private Date dateTo;

    /**
     * Количество полуфабриката, которое получается при сборке по данной технологической карте.
     */
    @NotNull
    private BigDecimal assembledAmount = BigDecimal.ONE;

    /**
     * Описание техпроцесса сборки полуфабриката. Служит для описания
     * оборудование, которое должно быть задействовано, температурные параметры, прочий контроль качества
     * и т.п.
     */
    @NotNull
    private String technologyDescription = "";

    /**
     * Описание полуфабриката. Содержит общий сопроводительный текст для полуфабриката.
     * Например, для микса можно описать случаи применения.
     */
    @NotNull
    private String description = "";

    /**
     * Внешний вид полуфабриката.
     */
    @NotNull
    private String appearance = "";

    /**
     * Органолептические свойства полуфабриката.
     */
    @NotNull
    private String organoleptic = "";

    /**
     * Информация о получаемом полуфабрикате, например, число порций или хранение.
     */
    @NotNull
    private String outputComment = "";

    /**
     * Список всех компонентов, нужных для сборки.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    @NotNull
    private List<AssemblyChartItemDto> items = new ArrayList<>();

    /**
     * Способ списания продуктов.
     */
    @NotNull
    private ProductWriteoffStrategy writeoffStrategy;

    /**
     * UUID полуфабриката, для которого создана эта технологическая карта.
     */
    @NotNull
    private UUID productId;

    /**
     * Стратегия расчёта списания для полуфабрикатов с размерами.
     */
    private ProductSizeAssemblyStrategy productSizeAssemblyStrategy;


    /**
     * Leaves the NotNull dates, write-off strategy and product id null, while keeping the field
     * defaults and an empty items list.
     */
    private AssemblyChartDto() {
    }

    public AssemblyChartDto(@NotNull AssemblyChart assemblyChart) {
        super(assemblyChart);
        this.dateFrom = assemblyChart.getDateFrom();
        this.dateTo = assemblyChart.getDateTo();
        this.assembledAmount = assemblyChart.getAssembledAmount();
        this.technologyDescription = assemblyChart.getTechnologyDescription();
        this.description = assemblyChart.getDescription();
        this.appearance = assemblyChart.getAppearance();
        this.organoleptic = assemblyChart.getOrganoleptic();
        this.outputComment = assemblyChart.getOutputComment();

        // Calls getItemsForDepartmentOrBaseItems with a null argument and maps each returned item
        // through the AssemblyChartItemDto constructor. Collecting to a list keeps the entity's
        // item order, and addAll appends to the list created at field initialisation.
        final List<AssemblyChartItemDto> chartItems = assemblyChart.getItemsForDepartmentOrBaseItems(null).stream()
                .map(AssemblyChartItemDto::new)
                .collect(Collectors.toList());
        items.addAll(chartItems);
        final StoreSpecification storeSpecification = assemblyChart.getDirectWriteoffStoreSpecification();
        // Without a direct write-off store specification, the chart's own strategy is copied. With
        // one, the strategy is derived from whether its predicate is inverse, and the chart's
        // stored strategy is ignored. For example, an inverse predicate gives DIRECT and a
        // non-inverse one gives ASSEMBLE.
        if(storeSpecification == null) {
            writeoffStrategy = assemblyChart.getWriteoffStrategy();
        } else {
            writeoffStrategy = storeSpecification.getPredicate().isInverse()
                    ? ProductWriteoffStrategy.DIRECT
                    : ProductWriteoffStrategy.ASSEMBLE;
        }
        // The product is stored as the UUID returned by DtoHelper.getOriginalUUID, not as a nested
        // DTO.
        this.productId = DtoHelper.getOriginalUUID(assemblyChart.getProduct());
        this.productSizeAssemblyStrategy = assemblyChart.getProductSizeAssemblyStrategy();
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    @NotNull
    public Date getDateTo() {
        return dateTo;
    }

    @NotNull
    public BigDecimal getAssembledAmount() {
        return assembledAmount;
    }

    @NotNull
    public String getTechnologyDescription() {
        return technologyDescription;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    @NotNull
    public String getAppearance() {
        return appearance;
    }

    @NotNull
    public String getOrganoleptic() {
        return organoleptic;
    }

    @NotNull
    public String getOutputComment() {
        return outputComment;
    }

    /**
     * Returns the DTO's own list, so changes made by the caller show up in this DTO and in its XML
     * output.
     */
    @NotNull
    public List<AssemblyChartItemDto> getItems() {
        return items;
    }

    @NotNull
    public ProductWriteoffStrategy getWriteoffStrategy() {
        return writeoffStrategy;
    }

    /**
     * Serialised under the field name productId, since JAXB reads fields here, although this
     * getter is called getProduct.
     */
    @NotNull
    public UUID getProduct() {
        return productId;
    }

    @NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        return productSizeAssemblyStrategy;
    }
}
