/*
 * TODO-P8 header
 */
package resto.iikobiz.testConnection;

public class ConnectionTest {
}
