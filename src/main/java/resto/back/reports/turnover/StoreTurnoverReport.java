/*
 * Store turnover report: one row per product with its descriptive columns, then a band of amount,
 * sum and VAT columns for each kind of movement between the opening balance and the closing
 * balance. The extended report gives most transaction types their own band; the short one merges
 * them into fewer bands and splits inventory into surplus and shortage. When counteragents are
 * chosen, two more bands show the invoices from and returns to them. Captions and column names
 * come from the messages named by the report code and the item's name.
 */
package resto.back.reports.turnover;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.ReportColumn;
import resto.back.reports.RestoReport;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.utils.ColumnType;
import resto.utils.DateInterval;

/**
 * Отчет по обороту на складах
 */
@DataClass
public class StoreTurnoverReport extends RestoReport {

    private DateInterval period;
    /**
     * Passed to every item that addItem creates, so all bands get the same setting; what it
     * changes is decided inside StoreTurnoverItem.
     */
    private boolean withoutNds;
    /**
     * Decides in the constructor which set of bands is created; the getters for bands of the other
     * set then return null.
     */
    private boolean extendedReport;
    /**
     * Never null after the full constructor, because a null argument is replaced by an empty set
     * that isWithCounteragentItem can read.
     */
    private Set<User> counteragents;

    private ReportColumn productColumn;
    private ReportColumn codeColumn;
    private ReportColumn unitColumn;
    private ReportColumn categoryColumn;
    private ReportColumn groupColumn;
    private ReportColumn secondGroupColumn;
    private ReportColumn thirdGroupColumn;
    /**
     * Holds an INTEGER value but is marked not displayable, so it stays among the columns without
     * being shown.
     */
    private ReportColumn hasCostCorrectionTransactionColumn;

    /**
     * The constructor adds start first and end last, so every movement band lies between the
     * opening and closing balance.
     */
    private StoreTurnoverItem startItem;
    private StoreTurnoverItem endItem;
    // расширенный отчет
    @Nullable private StoreTurnoverItem inventoryItem;
    /**
     * Set only in the extended report, otherwise null.
     */
    @Nullable private StoreTurnoverItem productionItem;
    @Nullable private StoreTurnoverItem outgoingInvoiceItem;
    @Nullable private StoreTurnoverItem returnedItem;
    @Nullable private StoreTurnoverItem transformationItem;
    @Nullable private StoreTurnoverItem disassembleItem;
    // краткий отчет
    @Nullable private StoreTurnoverItem inventorySurplusItem;
    @Nullable private StoreTurnoverItem inventoryShortageItem;
    // оба отчета
    private StoreTurnoverItem invoiceItem;
    private StoreTurnoverItem transferItem;
    private StoreTurnoverItem writeoffItem;
    private StoreTurnoverItem salesItem;
    private StoreTurnoverItem incomingReturnedItem;
    // по контрагентам
    @Nullable private StoreTurnoverItem counteragentInvoiceItem;
    @Nullable private StoreTurnoverItem counteragentReturnItem;

    /**
     * Leaves every field null, counteragents included; only the full constructor builds columns
     * and bands.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected StoreTurnoverReport() {
    }

    public StoreTurnoverReport(Date printDate, String reportCode, @NotNull DateInterval period, boolean withoutNds,
                               boolean extendedReport, @Nullable Set<User> counteragents) {
        // The report code must be stored by this call before the addItem calls below, since
        // addItem reads it through getReportCode to find captions.
        super(printDate, reportCode);
        this.period = period;
        this.withoutNds = withoutNds;
        this.extendedReport = extendedReport;
        this.counteragents = counteragents != null ? counteragents : Collections.emptySet();

        // The descriptive columns are added first, in this order, before any item is added.
        productColumn = addColumn(createColumn("product", ColumnType.OBJECT));
        codeColumn = addColumn(createColumn("code", ColumnType.STRING));
        unitColumn = addColumn(createColumn("unit", ColumnType.STRING));
        categoryColumn = addColumn(createColumn("category", ColumnType.OBJECT));
        groupColumn = addColumn(createColumn("group", ColumnType.STRING));
        secondGroupColumn = addColumn(createColumn("secondGroup", ColumnType.STRING));
        thirdGroupColumn = addColumn(createColumn("thirdGroup", ColumnType.STRING));
        hasCostCorrectionTransactionColumn = addColumn(createColumn("hasCostCorrectionTransaction", ColumnType.INTEGER));
        hasCostCorrectionTransactionColumn.setDisplayable(false);

        // The order of the addItem calls fixes the order of the bands. Extended: start, invoice,
        // inventory, transfer, production, writeoff, outgoingInvoice, returned, sales,
        // incomingReturned, transformation, disassemble, the optional counteragent pair, end,
        // giving 13 or 15 bands. Short: start, invoice, inventorySurplus, inventoryShortage,
        // transfer, writeoff, sales, incomingReturned, the optional pair, end, giving 9 or 11.
        startItem = addItem("start");
        invoiceItem = addItem("invoice");
        if (extendedReport) {
            inventoryItem = addItem("inventory");
            transferItem = addItem("transfer");
            productionItem = addItem("production");
            writeoffItem = addItem("writeoff");
            outgoingInvoiceItem = addItem("outgoingInvoice");
            returnedItem = addItem("returned");
            salesItem = addItem("sales");
            incomingReturnedItem = addItem("incomingReturned");
            transformationItem = addItem("transformation");
            disassembleItem = addItem("disassemble");
        } else {
            inventorySurplusItem = addItem("inventorySurplus");
            inventoryShortageItem = addItem("inventoryShortage");
            transferItem = addItem("transfer");
            writeoffItem = addItem("writeoff");
            salesItem = addItem("sales");
            incomingReturnedItem = addItem("incomingReturned");
        }
        if (isWithCounteragentItem()) {
            counteragentInvoiceItem = addItem("counteragentInvoice");
            counteragentReturnItem = addItem("counteragentReturn");
        }
        endItem = addItem("end");
    }

    /**
     * The caption key joins the report code, an underscore and the band name, so report code R and
     * the name sales use message R_sales. The item is then attached to this report and returned
     * for its field.
     */
    private StoreTurnoverItem addItem(String name) {
        StoreTurnoverItem item = new StoreTurnoverItem(name, LocalizationUtil.getMessage(getReportCode() + "_" + name), withoutNds, true);
        item.addTo(this);
        return item;
    }

    public DateInterval getPeriod() {
        return period;
    }

    public boolean isWithoutNds() {
        return withoutNds;
    }

    public boolean isExtendedReport() {
        return extendedReport;
    }

    /**
     * Есть ли колонки по выбранным контрагентам.
     */
    public boolean isWithCounteragentItem() {
        // Reads the set that the constructor turned from null into empty; the same test decides
        // whether the counteragent bands exist.
        return !counteragents.isEmpty();
    }

    public ReportColumn getProductColumn() {
        return productColumn;
    }

    public ReportColumn getCodeColumn() {
        return codeColumn;
    }

    public ReportColumn getUnitColumn() {
        return unitColumn;
    }

    public ReportColumn getCategoryColumn() {
        return categoryColumn;
    }

    public ReportColumn getGroupColumn() {
        return groupColumn;
    }

    public ReportColumn getSecondGroupColumn() {
        return secondGroupColumn;
    }

    public ReportColumn getThirdGroupColumn() {
        return thirdGroupColumn;
    }

    public ReportColumn getHasCostCorrectionTransactionColumn() {
        return hasCostCorrectionTransactionColumn;
    }

    public StoreTurnoverItem getStartItem() {
        return startItem;
    }

    public StoreTurnoverItem getEndItem() {
        return endItem;
    }

    public StoreTurnoverItem getInvoiceItem() {
        return invoiceItem;
    }

    /**
     * Null in the short report.
     */
    @Nullable
    public StoreTurnoverItem getInventoryItem() {
        return inventoryItem;
    }

    /**
     * Non-null in both report kinds.
     */
    public StoreTurnoverItem getTransferItem() {
        return transferItem;
    }

    @Nullable
    public StoreTurnoverItem getProductionItem() {
        return productionItem;
    }

    public StoreTurnoverItem getWriteoffItem() {
        return writeoffItem;
    }

    @Nullable
    public StoreTurnoverItem getOutgoingInvoiceItem() {
        return outgoingInvoiceItem;
    }

    @Nullable
    public StoreTurnoverItem getReturnedItem() {
        return returnedItem;
    }

    public StoreTurnoverItem getSalesItem() {
        return salesItem;
    }

    public StoreTurnoverItem getIncomingReturnedItem() {
        return incomingReturnedItem;
    }

    @Nullable
    public StoreTurnoverItem getTransformationItem() {
        return transformationItem;
    }

    @Nullable
    public StoreTurnoverItem getDisassembleItem() {
        return disassembleItem;
    }

    /**
     * Null in the extended report; in the short report it and getInventoryShortageItem stand in
     * place of getInventoryItem.
     */
    @Nullable
    public StoreTurnoverItem getInventorySurplusItem() {
        return inventorySurplusItem;
    }

    @Nullable
    public StoreTurnoverItem getInventoryShortageItem() {
        return inventoryShortageItem;
    }

    /**
     * Null unless counteragents were chosen; see isWithCounteragentItem.
     */
    @Nullable
    public StoreTurnoverItem getCounteragentInvoiceItem() {
        return counteragentInvoiceItem;
    }

    @Nullable
    public StoreTurnoverItem getCounteragentReturnItem() {
        return counteragentReturnItem;
    }
}
