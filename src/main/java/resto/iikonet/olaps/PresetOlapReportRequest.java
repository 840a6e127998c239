/*
 * Cloud service request for an OLAP report by preset: the preset and the period (as text).
 */
package resto.iikonet.olaps;

import resto.db.Guid;

public class PresetOlapReportRequest {
    private Guid presetId;
    private String dateFromAsStr;
    private String dateToAsStr;

    public Guid getPresetId() {
        return presetId;
    }

    public String getDateFromAsStr() {
        return dateFromAsStr;
    }

    public String getDateToAsStr() {
        return dateToAsStr;
    }
}
