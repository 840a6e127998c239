/*
 * Rewrites the stored XML of every CafeSetup record so that the business-day start time and the
 * operational-day close time are both present and the start falls before the close. Each record is
 * parsed, and both times are read from their minutes elements with defaults of 8:00 and 23:59. The
 * times are then adjusted, written back through updateTimeNode and serialized. A converter is
 * returned for every record, even one whose values did not change.
 */
package resto.db.upgrade.script.v1_2;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.tree.AbstractElement;
import org.dom4j.tree.DefaultElement;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityRecord;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XmlUpgradeHelper;
import resto.front.CafeSetup;
import resto.utils.DayTime;
import resto.utils.XmlUtil;

/**
 * Устанавливает время конца и начала операционного дня (в настройках салона)
 */
public class OperationalDayBookTimesUpgrade extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        XmlUpgradeHelper.upgradeEntitiesXml(CafeSetup.class, entityRecord -> {
            final Document document = XmlUtil.parseXml(entityRecord.getXml());

            Node startTimeNode = document.selectSingleNode("/r/businessDateSettings/dayStartTime");
            Node endTimeNode = document.selectSingleNode("/r/operationalDaySettings/dayCloseTime");
            // A missing node, a missing minutes element or blank text all fall back to the
            // default.
            DayTime dayStartTime = getTimeByNode(startTimeNode, DayTime.of(8, 0));

            DayTime dayEndTimePlusOneMinute = getTimeByNode(endTimeNode, DayTime.of(23, 59));

            // Если начало дня не раньше его окончания, окончание переносим на 23:59
            if (dayStartTime.compareTo(dayEndTimePlusOneMinute) >= 0) {
                dayEndTimePlusOneMinute = DayTime.of(23, 59);

                // Если и после этого начало не раньше окончания, начало сдвигаем на 23:58
                if (dayStartTime.compareTo(dayEndTimePlusOneMinute) >= 0) {
                    dayStartTime = DayTime.of(23, 58);
                }
            }

            // Write-back happens even when defaults were used, so a record that lacked the minutes
            // elements gains them, provided the parent branch exists.
            updateTimeNode("businessDateSettings", "dayStartTime", document, dayStartTime);
            updateTimeNode("operationalDaySettings", "dayCloseTime", document, dayEndTimePlusOneMinute);

            return XmlUtil.asXmlConverter(document, false);
        });
    }

    private void updateTimeNode(String parentNodeName, String timeNodeName,
                                Document document, DayTime time) {
        // Without the parent branch nothing is written, so a record missing businessDateSettings
        // gets no start time even though one was computed.
        Node parentNode = document.selectSingleNode("/r/" + parentNodeName);
        if(parentNode == null) {
            // Нет нужной ветки, ничего делать не надо
            return;
        }
        Node timeNode = document.selectSingleNode("/r/" + parentNodeName + "/" + timeNodeName);

        // Only the missing levels are created, so an existing time element keeps its other
        // children and only its minutes text is replaced.
        if (timeNode == null) {
            // Нет ноды с нужным временем, создаём её
            timeNode = new DefaultElement(timeNodeName);
            ((AbstractElement) parentNode).add(timeNode);
        }

        Node minutesNode = timeNode.selectSingleNode("minutes");
        if (minutesNode == null) {
            minutesNode = new DefaultElement("minutes");
            ((AbstractElement) timeNode).add(minutesNode);
        }
        // The value is stored as DayTime.getMinutes() in decimal text, the same form getTimeByNode
        // reads back.
        minutesNode.setText(String.valueOf(time.getMinutes()));
    }

    /**
     * Reads the minutes child of the given node as an integer for the DayTime constructor. It
     * returns defaultTime when the node, its minutes child or that child's text is absent or
     * blank.
     */
    private DayTime getTimeByNode(Node timeNode, DayTime defaultTime) {
        final DayTime time;
        if (timeNode == null || timeNode.selectSingleNode("minutes") == null ||
          timeNode.selectSingleNode("minutes").getText() == null ||
          timeNode.selectSingleNode("minutes").getText().trim().isEmpty()) {
            time = defaultTime;
        } else {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which ends
            // the lambda for that record.
            time = new DayTime(Integer.parseInt(timeNode.selectSingleNode("minutes").getText()));
        }
        return time;
    }

    @NotNull
    @Override
    public String getId() {
        return "OperationalDayBookTimesUpgrade";
    }
}
