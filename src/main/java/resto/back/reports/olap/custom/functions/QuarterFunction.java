/*
 * Maps a date to one of four quarter names. The index comes from the date's month number offset by
 * the first month of the year configured in the corporation's date format settings. The same
 * names, "1" to "4" unless the caller supplies others, are offered as filter values. A null date
 * gives an empty string.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.chain.corporation.CorporationService;
import resto.utils.DateUtils;

/**
 * Функция, возвращающая квартал, в котором находится дата
 *
 */
public class QuarterFunction implements Function<Date, String>, FilteringValuesProvider<String, Date> {

    /**
     * Supplies both the default names and the required count of four.
     */
    private static final List<String> DEFAULT_QUARTER_NAMES = Collections.unmodifiableList(
            Arrays.asList("1", "2", "3", "4")
    );

    /**
     * Always an unmodifiable list, so getValues can return it directly.
     */
    @NotNull
    private final List<String> quarterNames;

    public QuarterFunction() {
        this.quarterNames = DEFAULT_QUARTER_NAMES;
    }

    public QuarterFunction(@NotNull List<String> quarterNames) {
        // Exactly four names are required. The copy keeps later changes to the caller's list from
        // reaching this function.
        Validate.isTrue(quarterNames.size() == DEFAULT_QUARTER_NAMES.size());
        this.quarterNames = Collections.unmodifiableList(new ArrayList<>(quarterNames));
    }

    @Override
    public String apply(Date date) {
        // The setting is read again on every call, including for a null date, so a change to it
        // affects the very next result.
        int yearFirstMonth = CorporationService.getCorporation().getDateFormatSettings().getFirstMonthOfYear();
        return date != null
                ? quarterNames.get(Math.floorMod(DateUtils.toLocalDate(date).getMonthValue() - yearFirstMonth - 1, 12) / 3)
                : "";
    }

    @Override
    public boolean isActual(int clientRevision) {
        return true;
    }

    @Override
    public Collection<String> getValues(ReportBuilder reportBuilder, int revision) {
        // The position of each name matches the index apply uses.
        return quarterNames;
    }

    @Override
    @Nullable
    public Function<String, Collection<Date>> getInverseFunction() {
        return null;
    }
}
