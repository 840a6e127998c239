/*
 * Converts raw OlapReportSetting XML by walking the values of its filters map and touching only
 * non-null FilterDateRangeCriteria entries. Upgrade sets periodType to CUSTOM on each such filter,
 * creating the property through tryCreateProperty; downgrade deletes periodType from them. Each
 * direction returns true when at least one filter was written or had the property removed.
 */
package resto.back.reports.olap.compatibility;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Добавление отсутствующих полей {@code periodType} для сущностей {@code OlapReportSetting},
 * <p>
 * которые будут участвовать в импорте, если в импортируемом справочнике создание отчета было на устаревшей версии.
 * <p>
 * Обратное преобразование - удаление избыточных полей {@code periodType} для сущностей {@code OlapReportSetting}.
 */
public class DateTypeOlapReportSettingAdapter implements ModelChangeAdapter {
    public static final String ID = "DateTypeOlapReportSettingAdapter";

    public static final Set<String> OLAP_REPORT_SETTING = Collections.singleton("OlapReportSetting");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return OLAP_REPORT_SETTING;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return OLAP_REPORT_SETTING;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue olapReportSetting) {
        // getProperty is used instead of tryGetProperty, so the filters property is expected in
        // every setting passed in.
        final Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
        boolean changed = false;
        for (final XMLValue filter : filters.values()) {
            if (!filter.isNull() && "FilterDateRangeCriteria".equals(filter.getConcreteClassName())) {
                // CUSTOM is written and changed set to true for every date-range filter regardless
                // of its previous periodType, so upgrade returns true whenever such a filter
                // exists.
                final XMLValue periodType = filter.tryCreateProperty("periodType");
                periodType.setText("CUSTOM");
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue olapReportSetting) {
        final Map<XMLValue, XMLValue> filters = olapReportSetting.getProperty("filters").getMapValue();
        boolean changed = false;
        for (final XMLValue filter : filters.values()) {
            if (!filter.isNull() && "FilterDateRangeCriteria".equals(filter.getConcreteClassName())) {
                // The |= keeps changed true once any deletion succeeds; for three date-range
                // filters where only the second had periodType, the results false, true, false
                // give a final true.
                changed |= filter.tryDeleteProperty("periodType");
            }
        }
        return changed;
    }
}
