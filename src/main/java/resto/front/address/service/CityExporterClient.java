/*
 * Sends the cities and regions changed since the last exchange to the cloud network.
 */
package resto.front.address.service;

public interface CityExporterClient {

    void doExchange();
}
