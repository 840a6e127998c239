/*
 * TODO-P8 header
 */
package resto.iikonet.job;

public class AbstractIikoNetExchangeJob {
}
