/*
 * Describes how report rows are grouped: a set of detail dimensions plus a date detalization,
 * which fix() brings into a consistent pair before use. The constructor copies the given set into
 * its own, so later changes to the argument do not reach this object.
 */
package resto.back.reports.store_operations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.reports.DateDetalization;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class StoreOperationsReportGrouping {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<StoreOperationsDetalization> detalizations = new HashSet<StoreOperationsDetalization>();

    private DateDetalization dateDetalization;

    public StoreOperationsReportGrouping() {}

    public StoreOperationsReportGrouping(@org.jetbrains.annotations.NotNull Set<StoreOperationsDetalization> detalizations, DateDetalization dateDetalization) {
        this.detalizations.addAll(detalizations);
        this.dateDetalization = dateDetalization;
    }

    public Set<StoreOperationsDetalization> getDetalizations() {
        return detalizations;
    }

    public DateDetalization getDateDetalization() {
        return dateDetalization;
    }

    public void setDateDetalization(DateDetalization dateDetalization) {
        this.dateDetalization = dateDetalization;
    }

    /**
     * Order matters here. An empty set is first filled with every detalization, which includes
     * OPERATIONAL_DATE, so the last step then sets DAY. For example, an empty set with a null date
     * ends as all values with DAY.
     */
    public void fix() {
        if (getDetalizations().isEmpty()) {
            getDetalizations().addAll(Arrays.asList(StoreOperationsDetalization.values()));
        }

        if ((getDateDetalization() != null && !getDateDetalization().isTrivial()) &&
                !getDetalizations().contains(StoreOperationsDetalization.OPERATIONAL_DATE)) {
            getDetalizations().add(StoreOperationsDetalization.OPERATIONAL_DATE);
        }

        if (getDetalizations().contains(StoreOperationsDetalization.OPERATIONAL_DATE)
                && (getDateDetalization() == null || getDateDetalization() == DateDetalization.TOTAL_ONLY)) {
            setDateDetalization(DateDetalization.DAY);
        }
    }
}
