/*
 * OLAP report sent to the cloud service: the rows and the summary, each as JSON text.
 */
package resto.iikonet.olaps;

public class OlapReportResponse {
    private final String data;
    private final String summary;

    public OlapReportResponse(String data, String summary) {
        this.data = data;
        this.summary = summary;
    }
}
