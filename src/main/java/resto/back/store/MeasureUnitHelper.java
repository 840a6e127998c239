/*
 * Finds the single system measure unit matching a given system unit kind among all MeasureUnit
 * entities.
 */
package resto.back.store;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;

public class MeasureUnitHelper {

    @Transactional
    @NotNull
    public static MeasureUnit getSystemMeasureUnitStrict(@NotNull SystemMeasureUnit systemMeasureUnit) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Filters in memory over every unit the entity manager returns rather than querying.
        Collection<MeasureUnit> measureUnits = em.getAll(MeasureUnit.class).stream()
                .filter(u -> u.getSystem() && systemMeasureUnit == u.getSystemMeasureUnit())
                .collect(Collectors.toList());
        // Exactly one match is required; none or several raise a RestoException, and the message
        // for several lists them.
        switch (measureUnits.size()) {
            case 0 :
                throw RestoException.format("System MeasureUnit not found: '%s'", systemMeasureUnit);
            case 1 : return measureUnits.iterator().next();
            default:
                throw RestoException.format("Too many system MeasureUnits '%s': %s", systemMeasureUnit, measureUnits);
        }
    }
}
