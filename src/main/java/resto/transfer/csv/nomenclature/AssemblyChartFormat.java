/*
 * Maps each column of the assembly chart CSV to an import step, which writes a cell into an
 * AssemblyChart, and an export step, which reads the cell back from one AssemblyChartItem, so one
 * CSV row carries one ingredient. During import the ITEM_CODE step adds a new item, and the weight
 * steps then change whichever item was added last, so ITEM_CODE must run before them in each row.
 * ITEM_OUT_WEIGHT reads the middle amount as its fallback, so it also needs ITEM_NET_WEIGHT to
 * have run first. Chart-level columns (technology, amount, write-off type) are repeated on every
 * exported item row.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductWriteoffStrategy;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.transfer.csv.export.FieldExporter;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Формат файла для ТТК
 */
public enum AssemblyChartFormat implements FieldImporter<AssemblyChart, AssemblyChartsImporter>,
        FieldExporter<AssemblyChartItem, AssemblyChartsExporter> {

    /**
     * Marked required. Its import step leaves the chart untouched, so the code is only written out
     * on export.
     */
    PRODUCT_CODE("Код блюда", "Артикул элемента, по которому строится ТТК", true) {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            // the value is not applied to the chart here
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            Product product = chartItem.getChart().getProduct();
            String num = product.getNum();
            // Exports the product's num. When num is null or empty, emptyToNull makes guardNull
            // fall back to the formatted id.
            return Util.guardNull(Strings.emptyToNull(num), product.getId().format());
        }
    },
    ITEM_CODE("Код ингредиента", "Артикул ингредиента", true) {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            // Starts a new item with the default size and a zero amount, using the product the
            // importer resolves from the code. The weight columns fill in the amounts afterwards
            // through getLastChartItem.
            assemblyChart.addItem(Guid.next(), assistant.getProduct(value), ProductSizeConstants.DEFAULT_PRODUCT_SIZE, BigDecimal.ZERO);
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            Product product = chartItem.getProduct();
            String num = product.getNum();
            return Util.guardNull(Strings.emptyToNull(num), product.getId().format());
        }
    },
    ITEM_GROSS_WEIGHT("Брутто ед.", "Кол-во ингредиента, брутто, в основных единицах ингредиента", true) {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            BigDecimal amount = DecimalUtils.parseDecimal(value, null);
            if (amount != null) {
                // Changes the item added by ITEM_CODE in the same row. A value that parseDecimal
                // cannot read returns the null default and fails the row with the message and the
                // raw value.
                AssemblyChartsImporter.getLastChartItem(assemblyChart).setAmountIn(amount);
            } else {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.NotRecognizedByGrossWeight), value);
            }
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            return chartItem.getAmountIn().toPlainString();
        }
    },
    ITEM_NET_WEIGHT("Нетто кг", "Вес нетто ингредиента (после холодной обработки), кг", true) {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            BigDecimal amountKg = DecimalUtils.parseDecimal(value, null);
            if (amountKg != null) {
                AssemblyChartItem chartItem = AssemblyChartsImporter.getLastChartItem(assemblyChart);
                // Stored in kilograms through the weight setter, whereas gross weight is in the
                // ingredient's main unit. An unreadable value fails the row, as for gross weight.
                chartItem.setAmountMiddleWeight(amountKg);
            } else {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.UnableToRecognizeNumberOfNetWeight), value);
            }
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            return chartItem.getAmountMiddleWeight().toPlainString();
        }
    },
    ITEM_OUT_WEIGHT("Выход кг", "Выход ингредиента (после горячей обработки), кг. Если не задано, будет использован вес нетто.") {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            AssemblyChartItem chartItem = AssemblyChartsImporter.getLastChartItem(assemblyChart);
            BigDecimal amountKg = DecimalUtils.parseDecimal(value, null);
            if (amountKg == null) {
                // With an empty or unreadable cell, the output is copied from the middle amount
                // already set by the net-weight column. It goes through setAmountOut, not the
                // weight setter, so the value is copied as it is.
                chartItem.setAmountOut(chartItem.getAmountMiddle());
            } else {
                chartItem.setAmountOutWeight(amountKg);
            }
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            return chartItem.getAmountOutWeight().toPlainString();
        }
    },
    /**
     * Not required. The import step ignores an empty cell, so only one of a chart's rows needs to
     * carry the text.
     */
    TECHNOLOGY("Технология", "Описание технологии приготовления.\n" +
            "* Переносы строк должны быть указаны как \\n\n" +
            "* Знак ; должен быть заменен на \\:\n" +
            "* Знаки табуляции должны быть заменены на пробелы\n" +
            "* Если для технологической карты указано несколько ингредиентов, данное поле нужно заполнить только для одного из них (любого)") {
        // The regex literal compiles to a pattern that matches a backslash followed by 'n'.
        // semiPattern likewise matches a backslash followed by ':'.
        final Pattern lineBreakPattern = Pattern.compile("\\\\n");
        final Pattern semiPattern = Pattern.compile("\\\\:");

        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            String description = value;
            if (StringUtils.hasLength(description)) {
                // Unescapes the text, for example "Mix\nbake\: 10 min" becomes "Mix", a line
                // break, then "bake; 10 min". Only a non-empty value replaces the description, so
                // blank cells on other rows keep it.
                description = lineBreakPattern.matcher(description).replaceAll("\n");
                description = semiPattern.matcher(description).replaceAll(";");
                assemblyChart.setTechnologyDescription(description);
            }
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            String technologyDescription = chartItem.getChart().getTechnologyDescription();
            // Reverses the import escaping, so line breaks and semicolons cannot break the row
            // layout. A null description exports as an empty cell.
            return technologyDescription != null ? technologyDescription.replace("\n", "\\n").replace(";", "\\:") : "";
        }
    },
    AMOUNT("Норма закладки", "В основной единице измерения элемента номенклатуры (по-умолчанию = 1)") {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            // The second argument is the fallback, so a cell that parseDecimal cannot read gives
            // an assembled amount of 1.
            assemblyChart.setAssembledAmount(DecimalUtils.parseDecimal(value, BigDecimal.ONE));
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            return chartItem.getChart().getAssembledAmount().toPlainString();
        }
    },
    DATE_FROM("Дата", "Дата начала действия ТТК в формате dd.MM.yyyy (по-умолчанию - текущая дата)") {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            // the value is not applied to the chart here
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            // Formats the chart's start date with the shared DATE_FORMAT. Its import step is
            // empty, so nothing read from this column reaches the chart here.
            return DateUtils.DATE_FORMAT.format(chartItem.getChart().getDateFrom());
        }
    },
    WRITEOFF_TYPE("Метод списания", "Метод списания: 0 - продукт, 1 - ингредиенты") {
        @Override
        public void updateObject(@NotNull AssemblyChart assemblyChart, String value, AssemblyChartsImporter assistant, Map<Field, String> rowContext) {
            ProductWriteoffStrategy writeoffStrategy;
            // Null is treated as "", which selects DEFAULT. "0" selects DIRECT, "1" selects
            // ASSEMBLE, and any other text, such as " 1" or "2", throws.
            switch (Strings.nullToEmpty(value)) {
                case "": {
                    writeoffStrategy = ProductWriteoffStrategy.DEFAULT;
                    break;
                }
                case "0": {
                    writeoffStrategy = ProductWriteoffStrategy.DIRECT;
                    break;
                }
                case "1": {
                    writeoffStrategy = ProductWriteoffStrategy.ASSEMBLE;
                    break;
                }
                default: {
                    throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.UnableToRecognizeWriteoffType, value));
                }
            }
            assemblyChart.setWriteoffStrategy(writeoffStrategy);
        }

        @Override
        public String getValue(@NotNull AssemblyChartItem chartItem, AssemblyChartsExporter assistant) {
            ProductWriteoffStrategy writeoffStrategy;
            AssemblyChart chart = chartItem.getChart();
            // A non-null direct write-off store specification means the strategy can differ per
            // department, and a single column can hold only one value.
            if (chart.getDirectWriteoffStoreSpecification() != null) {
                LOG.info(String.format("Exporting versioned by departments AssemblyChart's WRITEOFF_TYPE does not supported. AssemblyChart: %s", chart));
                ServerInstance serverInstance = ServerInstance.getCurrent();
                // On a replicating RMS server the strategy of that server's own department is
                // exported. Otherwise the chart's general strategy is exported.
                if (serverInstance.isReplicatingRMS()) {
                    DepartmentEntity departmentEntity = serverInstance.getRmsDepartment();
                    writeoffStrategy = chart.getWriteoffStrategyFor(departmentEntity);
                    LOG.info(String.format("Exporting WRITEOFF_TYPE for department %s. AssemblyChart: %s, WRITEOFF_TYPE: %s",
                            departmentEntity, chart, writeoffStrategy));
                } else {
                    writeoffStrategy = chart.getWriteoffStrategy();
                    LOG.info(String.format("Exporting default WRITEOFF_TYPE. AssemblyChart: %s, WRITEOFF_TYPE: %s",
                            chart, writeoffStrategy));
                }
            } else {
                writeoffStrategy = chart.getWriteoffStrategy();
            }
            // Only DIRECT exports as "0". ASSEMBLE and DEFAULT both export as "1", so a chart
            // imported with an empty cell is re-exported as "1" rather than empty.
            return writeoffStrategy == ProductWriteoffStrategy.DIRECT ? "0" : "1";
        }
    };

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reported through isRequired. The two-argument constructor sets it to false, so only the four
     * columns passing true are mandatory.
     */
    private final boolean required;

    AssemblyChartFormat(String name, String description, boolean required) {
        this.required = required;
    }

    AssemblyChartFormat(String name, String description) {
        this(name, description, false);
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getChoiceCategory() {
        // None of the columns belongs to a choice category.
        return null;
    }
}
