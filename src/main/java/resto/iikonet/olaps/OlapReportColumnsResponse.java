/*
 * TODO-P8 header
 */
package resto.iikonet.olaps;

public class OlapReportColumnsResponse {
}
