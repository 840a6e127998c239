/*
 * Moves date-format fields between Corporation and the businessDateSettings of CafeSetup,
 * Department, CentralOffice, CentralStore and Manufacture XML. Upgrade gives Corporation a
 * dateFormatSettings property filled from the Corporation singleton held by the EntityManager, and
 * strips the moved fields from each unit's businessDateSettings. Downgrade drops Corporation's
 * property and writes fixed defaults back into every unit. Dispatch is by concrete class name, and
 * any other class returns false.
 */
package resto.config.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.DateFormatSettings;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class AddCorporationDateFormatSettingsAdapter implements ModelChangeAdapter {

    /**
     * The same set serves both directions, so the switch labels in upgrade and downgrade must list
     * the same names; otherwise those entities fall to the default branch and return false.
     */
    private static final Set<String> CLASSES = Sets.newHashSet(
        "Corporation",
        "CafeSetup",
        "Department",
        "CentralOffice",
        "CentralStore",
        "Manufacture"
    );

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        switch (entity.getConcreteClassName()) {
            case "Corporation":
                // Создаем свойство со значениями из текущих настроек корпорации
                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                // The values come from the live Corporation singleton, read inside runTransacted,
                // not from the incoming XML. The upgraded entity therefore carries whatever
                // settings the EntityManager currently holds.
                em.runTransacted(() -> {
                    DateFormatSettings dateSettings = em.getSingleton(Corporation.class).getDateFormatSettings();
                    final XMLValue dateFormatSettings = entity.getOrCreateProperty("dateFormatSettings");

                    final XMLValue firstDayOfWeek = dateFormatSettings.getOrCreateProperty("firstDayOfWeek");
                    // firstDayOfWeek is stored as its toString text, while the other four fields
                    // are stored as ints.
                    firstDayOfWeek.setStringValue(dateSettings.getFirstDayOfWeek().toString());

                    final XMLValue minimalDaysInFirstWeek = dateFormatSettings.getOrCreateProperty("minimalDaysInFirstWeek");
                    minimalDaysInFirstWeek.setIntValue(dateSettings.getMinimalDaysInFirstWeek());

                    final XMLValue firstDayOfMonth = dateFormatSettings.getOrCreateProperty("firstDayOfMonth");
                    firstDayOfMonth.setIntValue(dateSettings.getFirstDayOfMonth());

                    final XMLValue firstMonthOfYear = dateFormatSettings.getOrCreateProperty("firstMonthOfYear");
                    firstMonthOfYear.setIntValue(dateSettings.getFirstMonthOfYear());

                    final XMLValue middleDayOfMonth = dateFormatSettings.getOrCreateProperty("middleDayOfMonth");
                    middleDayOfMonth.setIntValue(dateSettings.getMiddleDayOfMonth());
                });
                return true;
            case "CafeSetup":
            case "Department":
            case "CentralOffice":
            case "CentralStore":
            case "Manufacture":
                // Удаляем у businessDateSettings свойства, которые переехали
                XMLValue businessDateSettings = entity.tryGetProperty("businessDateSettings");
                // A unit without businessDateSettings has nothing to strip but still reports
                // success.
                if (businessDateSettings == null) {
                    return true;
                }
                businessDateSettings.tryDeleteProperty("firstDayOfMonth");
                businessDateSettings.tryDeleteProperty("firstMonthOfYear");
                businessDateSettings.tryDeleteProperty("middleDayOfMonth");
                // This key is spelled firstDayofWeek, the same as in downgrade and unlike the
                // Corporation's firstDayOfWeek; renaming either side would stop the two from
                // pairing up.
                businessDateSettings.tryDeleteProperty("firstDayofWeek");
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        switch (entity.getConcreteClassName()) {
            case "Corporation":
                // Удаляем свойство целиком
                entity.tryDeleteProperty("dateFormatSettings");
                return true;
            case "CafeSetup":
            case "Department":
            case "CentralOffice":
            case "CentralStore":
            case "Manufacture":
                // Подставляем устаревшие значения по умолчанию
                XMLValue businessDateSettings = entity.getOrCreateProperty("businessDateSettings");

                final XMLValue firstDayOfMonth = businessDateSettings.getOrCreateProperty("firstDayOfMonth");
                firstDayOfMonth.setIntValue(1);

                final XMLValue firstMonthOfYear = businessDateSettings.getOrCreateProperty("firstMonthOfYear");
                firstMonthOfYear.setIntValue(0);

                final XMLValue middleDayOfMonth = businessDateSettings.getOrCreateProperty("middleDayOfMonth");
                middleDayOfMonth.setIntValue(15);

                final XMLValue firstDayofWeek = businessDateSettings.getOrCreateProperty("firstDayofWeek");
                firstDayofWeek.setIntValue(2); // Calendar.MONDAY
                return true;
            default:
                return false;
        }
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "AddCorporationDateFormatSettingsAdapter";
    }

}
