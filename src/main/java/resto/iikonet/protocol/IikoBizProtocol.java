/*
 * A version of an exchange protocol with the cloud service, implemented by the enums of protocol
 * versions; getName is the version's name sent to the cloud service.
 */
package resto.iikonet.protocol;

public interface IikoBizProtocol {

    String getName();
}
