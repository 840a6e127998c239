/*
 * Columns of an OLAP report sent to the cloud service, as JSON text.
 */
package resto.iikonet.olaps;

public class OlapReportColumnsResponse {
    private final String columns;

    public OlapReportColumnsResponse(String columns) {
        this.columns = columns;
    }
}
