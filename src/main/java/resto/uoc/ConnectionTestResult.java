/*
 * TODO-P8 header
 */
package resto.uoc;

public class ConnectionTestResult {
}
