/*
 * Asks the agent to report the operations of a period (host times, GMT) on the Plastek host.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekOperationsReportTask extends PlastekTask<PlastekOperationsReportResult> {

    private String dateFrom;
    private String dateTo;

    @ConstructorWithoutArgs
    protected PlastekOperationsReportTask() {
    }

    public PlastekOperationsReportTask(Guid deviceId, PlastekTerminalSettings settings, String dateFrom, String dateTo) {
        super(deviceId, settings);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }
}
