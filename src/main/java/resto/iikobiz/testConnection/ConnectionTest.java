/*
 * One connection check reported with the cloud service connection test.
 */
package resto.iikobiz.testConnection;

import resto.db.DataClass;

@DataClass
public class ConnectionTest {
}
