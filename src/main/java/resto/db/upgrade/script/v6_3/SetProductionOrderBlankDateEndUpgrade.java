/*
 * Fills in ProductionOrderBlank.dateEnd for open-ended blanks so that consecutive blanks of the
 * same executor do not overlap. Blanks are grouped first by department and then by supplier; in
 * each group, sorted by dateStart, every blank except the last ends the day before the next one
 * starts.
 */
package resto.db.upgrade.script.v6_3;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

/**
 * Обновляет ProductionOrderBlank.dateEnd на основе следующего ProductionOrderBlank с тем же исполнителем.
 */
public class SetProductionOrderBlankDateEndUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        updateDateEnd(groupBlanksByExecutor("department"));
        updateDateEnd(groupBlanksByExecutor("supplier"));
    }

    /**
     * Keeps only not-deleted blanks with a null or empty blankName, a dateEnd that is null or
     * equals DateUtils.MAX_DATE, and non-null executor and dateStart; sorting happens before
     * grouping, so each group's list stays ordered by dateStart.
     */
    private Map<Guid, List<XMLEntity>> groupBlanksByExecutor(String executorPropertyName) {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> notDeletedBlanks = dao.loadAllNotDeleted("ProductionOrderBlank");
        return notDeletedBlanks
                .stream()
                .filter(blank -> {
                    if (!blank.isPropertyNull("blankName")) {
                        String blankName = blank.getProperty("blankName").getStringValue();
                        if (blankName != null && !blankName.isEmpty())
                            return false;
                    }

                    if (!blank.isPropertyNull("dateEnd")) {
                        Date dateEnd = blank.getProperty("dateEnd").getDateValue();
                        if (!Objects.equals(dateEnd, DateUtils.MAX_DATE))
                            return false;
                    }

                    return !blank.isPropertyNull(executorPropertyName) && !blank.isPropertyNull("dateStart");
                })
                .sorted((f1, f2) -> {
                    Date date1 = f1.getProperty("dateStart").getDateValue();
                    Date date2 = f2.getProperty("dateStart").getDateValue();
                    return DateUtils.DATE_COMPARATOR.compare(date1, date2);
                })
                .collect(Collectors.groupingBy(v -> v.getProperty(executorPropertyName).getGuidValue()));
    }

    private void updateDateEnd(Map<Guid, List<XMLEntity>> map) {
        for (Map.Entry<Guid, List<XMLEntity>> entry : map.entrySet()) {
            // The loop stops one short of the end, so the latest blank of each executor keeps its
            // current dateEnd, and a group holding a single blank is not changed.
            for (int i = 0; i < entry.getValue().size() - 1; i++) {
                XMLEntity blank = entry.getValue().get(i);
                XMLEntity nextBlank = entry.getValue().get(i + 1);
                XMLValue blankDateEndXML = blank.getOrCreateProperty("dateEnd");
                XMLValue nextBlankDateStartXML = nextBlank.getProperty("dateStart");
                Date nextBlankDateStart = nextBlankDateStartXML.getDateValue();
                // Example: if the next blank starts on day 10, this blank ends on day 9; if the
                // next start reads as null, the day before today is used instead.
                Date blankDateEnd = nextBlankDateStart == null
                        ? DateUtils.toDate(LocalDate.now().minusDays(1))
                        : DateUtils.toDate(DateUtils.toLocalDate(nextBlankDateStart).minusDays(1));
                blankDateEndXML.setDateValue(blankDateEnd);
                getXmlDao().update(blank);
            }
        }

    }
}
