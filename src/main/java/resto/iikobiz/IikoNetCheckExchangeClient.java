/*
 * Asks the cloud service whether this server may exchange data with it.
 */
package resto.iikobiz;

public interface IikoNetCheckExchangeClient {

    CheckExchange checkExchangeIsPossible();
}
