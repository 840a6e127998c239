/*
 * TODO-P8 header
 */
package resto.iikobiz;

public interface IikoNetCheckExchangeClient {
}
