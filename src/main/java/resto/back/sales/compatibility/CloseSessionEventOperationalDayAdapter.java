/*
 * Upgrades stored CloseSessionEvent XML so that its "date" property is filled from "operDay", cut
 * to the start of that day with DateUtils. The adapter only upgrades and never downgrades. It
 * reports whether it changed the entity.
 */
package resto.back.sales.compatibility;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;

class CloseSessionEventOperationalDayAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("CloseSessionEvent");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "SessionOperationalDayRefactoring";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue closeSessionEvent) {
        XMLValue operDayValue = closeSessionEvent.tryGetProperty("operDay");
        // An event with no operDay, or one whose date is null, is left untouched and reports
        // false, so "date" is created only when there is a source value.
        if (operDayValue != null && operDayValue.getDateValue() != null) {
            Date operDay = operDayValue.getDateValue();
            // getOrCreateProperty adds "date" if it is absent or overwrites it if present; an
            // operDay at 14:30 becomes the start of that same day.
            closeSessionEvent.getOrCreateProperty("date").setDateValue(DateUtils.toStartOfTheDay(operDay));
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

}
