/*
 * Groups the report columns for one movement kind under a centered band captioned with that kind.
 * The columns are a quantity column, a money sum column, and an optional VAT column. The sum
 * caption says whether amounts are with or without VAT. Column keys are built as name plus a
 * suffix, so each item in a report needs its own name. addTo then registers the columns and the
 * band on the report.
 */
package resto.back.reports.turnover;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.ReportBand;
import resto.back.reports.ReportColumn;
import resto.back.reports.TextAligment;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoReportResources;
import resto.utils.ColumnType;

/**
 * Вспомогательный класс-контейнер для колонок отчета по обороту на складах, который содержит колонки для заданного
 * типа движения
 */
@DataClass
public class StoreTurnoverItem {

    /**
     * Код вида итоговых данных
     */
    @NotNull private String name;

    /**
     * Колонка «Кол-во»
     */
    @NotNull
    private ReportColumn amountColumn;

    /**
     * Колонка «Сумма»
     */
    @NotNull
    private ReportColumn sumColumn;

    /**
     * Колонка «НДС»
     * Создается только при addNdsColumn
     */
    @Nullable
    private ReportColumn ndsColumn;

    /**
     * Header band that holds all columns of this item; it is registered on the report by addTo.
     */
    @NotNull
    private ReportBand itemBand;

    protected StoreTurnoverItem() {
        name = null;
        amountColumn = null;
        sumColumn = null;
        itemBand = null;
    }

    /**
     * withoutNds only picks the sum caption suffix, while addNdsColumn decides whether a VAT
     * column exists. For example, name "invoice" yields keys invoice_amount, invoice_sum and, if
     * requested, invoice_nds.
     */
    public StoreTurnoverItem(@NotNull String name, String caption, boolean withoutNds, boolean addNdsColumn) {
        this.name = name;

        String moreCaption = withoutNds ?
            LocalizationUtil.getMessage(RestoReportResources.StoreTurnoverReport_withoutVat) :
            LocalizationUtil.getMessage(RestoReportResources.StoreTurnoverReport_withVat);

        itemBand = new ReportBand(caption);
        itemBand.setAligment(TextAligment.CENTER);

        amountColumn = new ReportColumn(LocalizationUtil.getMessage(RestoReportResources.StoreTurnoverReport_amount), ColumnType.AMOUNT,
                name + "_amount");
        amountColumn.setAligment(TextAligment.RIGHT);
        amountColumn.setSortable(true);
        // Column headers are hidden; the band carries the caption shown above the group.
        amountColumn.setShowHeader(false);
        itemBand.addColumn(amountColumn);

        sumColumn = new ReportColumn(LocalizationUtil.getMessage(RestoReportResources.StoreTurnoverReport_sum)+" " + moreCaption, ColumnType.MONEY,
                name + "_sum");
        // Unlike the amount column, the sum column shows both a report total and group subtotals.
        sumColumn.setShowTotalSum(true);
        sumColumn.setAligment(TextAligment.RIGHT);
        sumColumn.setSortable(true);
        sumColumn.setShowGroupSum(true);
        sumColumn.setShowHeader(false);
        itemBand.addColumn(sumColumn);

        // Without this flag ndsColumn stays null, and callers must check getNdsColumn before using
        // it.
        if (addNdsColumn) {
            ndsColumn = new ReportColumn(LocalizationUtil.getMessage(RestoReportResources.StoreTurnoverReport_VAT), ColumnType.MONEY,
                    name + "_nds");
            ndsColumn.setShowTotalSum(true);
            ndsColumn.setAligment(TextAligment.RIGHT);
            ndsColumn.setSortable(true);
            ndsColumn.setShowGroupSum(true);
            ndsColumn.setShowHeader(false);
            itemBand.addColumn(ndsColumn);
        }
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ReportColumn getAmountColumn() {
        return amountColumn;
    }

    @NotNull
    public ReportColumn getSumColumn() {
        return sumColumn;
    }

    @Nullable
    public ReportColumn getNdsColumn() {
        return ndsColumn;
    }

    /**
     * Adds the columns in the order amount, sum, VAT, then the band that groups them. The VAT
     * column is added only if it was created.
     */
    public void addTo(@NotNull StoreTurnoverReport report) {
        report.addColumn(amountColumn);
        report.addColumn(sumColumn);
        if(null != ndsColumn) {
            report.addColumn(ndsColumn);
        }
        report.addBand(itemBand);
    }
}
