/*
 * TODO-P8 header
 */
package resto.iikonet.checkExchange;

public class ExchangeProtocolVersionDto {
}
