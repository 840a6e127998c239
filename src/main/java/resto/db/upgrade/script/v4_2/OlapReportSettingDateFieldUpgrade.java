/*
 * Converts date filter values kept as text in saved OLAP report settings into typed Date values.
 * DateFieldUpgradeData holds, for each report and old field, the new field name, the parse pattern
 * and how a null date is written back. FIELDS_TO_CHANGE lists the fields, and the overridden
 * methods hand that list and the per-value converter to OlapReportSettingFieldUpgrade.
 */
package resto.db.upgrade.script.v4_2;

import com.google.common.collect.ImmutableSet;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;
import resto.utils.log4j.RestoLogger;

/**
 * Переводит строковые значения фильтров по датам в сохраненных настройках olap отчетов
 * в типизированные значения дат.
 * @see #FIELDS_TO_CHANGE #FIELDS_TO_CHANGE
 *
 */
public class OlapReportSettingDateFieldUpgrade
        extends OlapReportSettingFieldUpgrade<OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData> {
    private static final RestoLogger LOG = RestoLogger.getLogger();


    //<editor-fold desc="Настройки старых полей дат в фильтрах olap отчетов: OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData">
    public static class DateFieldUpgradeData extends FieldUpgradeData {
        /**
         * DATE_FORMAT parses date-only values, and DATE_TIME_FORMAT parses values that also carry
         * hours and minutes. Each field picks one, and text in any other shape fails to parse.
         */
        public static final String DATE_FORMAT = "yyyy.MM.dd";
        public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm";

        //<editor-fold desc="Parameters">
        /**
         * Значение {@code true} - для null следует
         * сохранять ключ со значением {@link StringUtils#EMPTY}.<br/>
         * Значение {@code false} - для null следует удалять ключ.
         */
        private boolean nullAsString;

        /**
         * FastDateFormat is immutable and thread-safe, so one shared instance per field entry can
         * parse and format every value.
         */
        private FastDateFormat dateFormatter;
        //</editor-fold>


        public DateFieldUpgradeData(String olapReportsName, String oldFieldName, String newFieldName,
                                    boolean nullAsString, String format) {
            super(olapReportsName, oldFieldName, newFieldName);
            this.nullAsString = nullAsString;
            // getInstance fails at construction for an invalid pattern, so a bad format shows up
            // when FIELDS_TO_CHANGE is built, not while values are being converted.
            this.dateFormatter = FastDateFormat.getInstance(format);
        }

        public DateFieldUpgradeData(String olapReportsName, String oldFieldName, String newFieldName) {
            // The short form removes the key for a null date and parses date-only text.
            this(olapReportsName, oldFieldName, newFieldName, false, DATE_FORMAT);
        }


        @Nullable
        public Date stringToDate(String dateText) throws ParseException {
            // Null or empty text yields a null date without parsing. Text that does not fit the
            // pattern throws ParseException, and the caller handles it.
            return StringUtils.isEmpty(dateText) ? null : dateFormatter.parse(dateText);
        }

        @Nullable
        public String dateToString(@Nullable Date date) {
            if (date == null) {
                // A null date becomes an empty string only for fields created with nullAsString,
                // which here are the Delivery.CustomerCreatedDate entries. Otherwise it stays
                // null.
                return nullAsString ? StringUtils.EMPTY : null;
            }
            // Formats with the same pattern used for parsing, so a parsed value formats back to
            // the same text.
            return dateFormatter.format(date);
        }
    }
    //</editor-fold>


    public static final ImmutableSet<DateFieldUpgradeData> FIELDS_TO_CHANGE =
            ImmutableSet.of(// Сохраненные настройки для поля OpenDate: Sales
                            new DateFieldUpgradeData(
                                    "SALES", "OpenDate", "OpenDate.Typed"),
                            // Сохраненные настройки для поля OpenDate: Deliveries
                            new DateFieldUpgradeData(
                                    "DELIVERIES", "OpenDate", "OpenDate.Typed"),
                            // Сохраненные настройки для поля DateTime.Date: Transactions
                            new DateFieldUpgradeData(
                                    "TRANSACTIONS", "DateTime.Date", "DateTime.DateTyped"),
                            // Сохраненные настройки для поля DateTime: Transactions
                            new DateFieldUpgradeData(
                                    "TRANSACTIONS", "DateTime", "DateTime.Typed", false, DateFieldUpgradeData.DATE_TIME_FORMAT),
                            // Сохраненные настройки для поля Delivery.CustomerCreatedDate: Sales
                            new DateFieldUpgradeData(
                                    "SALES", "Delivery.CustomerCreatedDate", "Delivery.CustomerCreatedDateTyped", true, DateFieldUpgradeData.DATE_FORMAT),
                            // Сохраненные настройки для поля Delivery.CustomerCreatedDate: Deliveries
                            new DateFieldUpgradeData(
                                    "DELIVERIES", "Delivery.CustomerCreatedDate", "Delivery.CustomerCreatedDateTyped", true, DateFieldUpgradeData.DATE_FORMAT)
            );


    //<editor-fold desc="Abstract method implementations">
    @Override
    @NotNull
    public String getId() {
        // The id is returned as the identity of this upgrade script.
        return "OlapReportSettingDateFieldUpgrade2";
    }

    @NotNull
    @Override
    protected Iterable<DateFieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needUpgradeFilter() {
        // Always true, so the filter values of every listed field go through convertFilterValue.
        return true;
    }

    @Override
    protected boolean convertFilterValue(DateFieldUpgradeData fieldUpgradeData, XMLValue oldXmlValue,
                                         XMLValue newValue) {
        final Date newDateValue;

        try {
            // The old value's raw text is parsed with the pattern of its field entry. For example,
            // the Transactions DateTime entry expects date and time, while the others expect a
            // date only.
            newDateValue = fieldUpgradeData.stringToDate(oldXmlValue.getText());
        }
        catch (ParseException e) {
            // On a bad value the failure is logged with the old field name, and false is returned
            // before newValue is touched.
            LOG.warn.format(e, "Unable to update filter value %s for field %s", oldXmlValue, fieldUpgradeData.oldFieldName);
            return false;
        }

        newValue.setDateValue(newDateValue);
        // The concrete class is set to java.util.Date so the stored value is marked as a typed
        // date and not a string.
        newValue.setConcreteClassName(Date.class.getName());
        return true;
    }
    //</editor-fold>
}
