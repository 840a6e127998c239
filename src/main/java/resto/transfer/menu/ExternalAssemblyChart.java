/*
 * Carries an assembly chart between the internal store model and a flat import/export form whose
 * product is keyed by GUID and article. toInternal resolves the product through the
 * ImportResolvingStrategy, removes a same-day chart from the AssemblyChartTable, builds a new
 * AssemblyChart and converts each item through ExternalAssemblyChartItem.toInternal. toExternal
 * goes the other way, item by item. The write-off strategy travels as an int id from MappingConst,
 * so both directions must agree on those ids.
 */
package resto.transfer.menu;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.mappings.GuidIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.ProductArticleIdentifier;
import resto.utils.DateUtils;

@DataClass
public class ExternalAssemblyChart {

    /**
     * Either productGuid or productArticle may identify the product: both are passed to the
     * resolving strategy together, and toExternal always fills both.
     */
    @DefaultNull
    private Guid productGuid;

    private String productArticle;

    private BigDecimal amount;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateFrom;

    private Date dateTo;

    /**
     * Holds a MappingConst id, not the enum; the default 0 and any value other than the ASSEMLBE
     * id import as DIRECT.
     */
    private int writeoffStrategy;

    private String technology;

    private String description;

    private String appearance;

    private String organoleptic;

    private String outputComment;

    /**
     * Starts as an empty list so toInternal can loop over it when no items were given; setItems
     * stores the caller's list reference as is.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalAssemblyChartItem> items = Lists.newArrayList();

    @ConstructorWithoutArgs(publicInSharp = true)
    public ExternalAssemblyChart() {}

    @org.jetbrains.annotations.NotNull
    public Date getDateFrom() {
        return dateFrom;
    }


    public Date getDateTo() {
        return dateTo;
    }

    /**
     * The result always has a new Guid from Guid.next() and ProductSizeAssemblyStrategy.COMMON,
     * whatever a replaced chart had; nothing of the stored chart is reused.
     */
    public static AssemblyChart toInternal(@org.jetbrains.annotations.NotNull ExternalAssemblyChart external,
           @org.jetbrains.annotations.NotNull AssemblyChartTable assemblyChartTable,
           @org.jetbrains.annotations.NotNull ImportResolvingStrategy resolvingStrategy) {
        Product product = resolvingStrategy.getEntity(Product.class,
                MappingArgs.create(ProductArticleIdentifier.add(external.productArticle)).add(
                        GuidIdentifier.<Product>add(external.productGuid)));

        // The table is asked for the product's chart at dateFrom; a null result means there is
        // nothing to replace.
        AssemblyChart chart = assemblyChartTable.getByDate(product, external.dateFrom);

        // an existing chart starting on the same day is replaced by the imported one
        if(chart != null) {
            // Comparison is by calendar day through LocalDate, so 09:00 and 18:00 on the same day
            // count as equal, while a found chart that began on an earlier day is left in the
            // table.
            LocalDate from = DateUtils.toLocalDate(external.dateFrom);
            LocalDate chartFrom = DateUtils.toLocalDate(chart.getDateFrom());

            if(from.isEqual(chartFrom)) {
                assemblyChartTable.deleteItem(chart.getId(), true);
            }
        }

        chart = new AssemblyChart(Guid.next(), external.dateFrom, product, ProductSizeAssemblyStrategy.COMMON);

        // A null dateTo is skipped, leaving whatever end the constructor gives the new chart.
        if(external.dateTo != null) {
            chart.setDateTo(external.dateTo);
        }

        // Example: a writeoffStrategy equal to the ASSEMLBE id gives ASSEMBLE; 0, the DIRECT id or
        // any unrecognised number gives DIRECT, with no error.
        boolean isAssemlbe = external.writeoffStrategy == MappingConst.PRODUCT_WRITEOFF_STRATEGY_ASSEMLBE.getId();

        chart.setWriteoffStrategy(isAssemlbe ? ProductWriteoffStrategy.ASSEMBLE : ProductWriteoffStrategy.DIRECT);
        chart.setTechnologyDescription(external.technology);
        chart.setDescription(external.description);
        chart.setAppearance(external.appearance);
        chart.setOrganoleptic(external.organoleptic);
        chart.setOutputComment(external.outputComment);

        // A missing amount keeps the constructor's assembled amount instead of setting null.
        if(external.amount != null) {
            chart.setAssembledAmount(external.amount);
        }

        // Items are added in list order; an unknown storeSpecification on any item ends the whole
        // conversion with a DisplayableException, which comes after the same-day chart has already
        // been deleted above.
        for(ExternalAssemblyChartItem item : external.items) {
            chart.addItem(ExternalAssemblyChartItem.toInternal(item, resolvingStrategy));
        }

        return chart;
    }

    @org.jetbrains.annotations.NotNull
    public static ExternalAssemblyChart toExternal(@org.jetbrains.annotations.NotNull AssemblyChart chart) {
        ExternalAssemblyChart result = new ExternalAssemblyChart();

        result.productGuid = chart.getProduct().getId();
        result.productArticle = chart.getProduct().getNum();
        // Dates are assigned straight to the fields, bypassing the DateUtils.copyDate step the
        // setters use.
        result.dateFrom = chart.getDateFrom();
        result.dateTo = chart.getDateTo();
        result.amount = chart.getAssembledAmount();

        // Reverse of the mapping in toInternal: only ASSEMBLE gives the ASSEMLBE id and every
        // other strategy is written as the DIRECT id, so a round trip keeps ASSEMBLE and DIRECT
        // but turns any other strategy into DIRECT.
        result.writeoffStrategy = chart.getWriteoffStrategy() == ProductWriteoffStrategy.ASSEMBLE ?
                    MappingConst.PRODUCT_WRITEOFF_STRATEGY_ASSEMLBE.getId() :
                    MappingConst.PRODUCT_WRITEOFF_STRATEGY_DIRECT.getId();

        result.technology = chart.getTechnologyDescription();
        result.description = chart.getDescription();
        result.appearance = chart.getAppearance();
        result.organoleptic = chart.getOrganoleptic();
        result.outputComment = chart.getOutputComment();

        for(AssemblyChartItem item : chart.getItems()) {
            result.items.add(ExternalAssemblyChartItem.toExternal(item));
        }

        return result;
    }

    public Guid getProductGuid() {
        return productGuid;
    }

    public void setProductGuid(Guid productGuid) {
        this.productGuid = productGuid;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public void setProductArticle(String productArticle) {
        this.productArticle = productArticle;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getWriteoffStrategy() {
        return writeoffStrategy;
    }

    public void setWriteoffStrategy(int writeoffStrategy) {
        this.writeoffStrategy = writeoffStrategy;
    }

    public String getTechnology() {
        return technology;
    }

    public void setTechnology(String technology) {
        this.technology = technology;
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

    @org.jetbrains.annotations.NotNull
    public List<ExternalAssemblyChartItem> getItems() {
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<ExternalAssemblyChartItem> items) {
        this.items = items;
    }

    /**
     * Stores what DateUtils.copyDate returns rather than the argument; toInternal passes this
     * field straight to the AssemblyChart constructor.
     */
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }
}
