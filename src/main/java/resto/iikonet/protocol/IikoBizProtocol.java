/*
 * TODO-P8 header
 */
package resto.iikonet.protocol;

public class IikoBizProtocol {
}
