/*
 * EGAIS exchange format, version 1: the reply to an organization directory query.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Organizations arrive nested under a Clients wrapper in the ReplyClient namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyClient", namespace = "http://fsrar.ru/WEGAIS/ReplyClient", propOrder = {"clients"})
public class ReplyClient {

    // Null when the reply lacks a Clients element; a present but empty Clients element gives a
    // wrapper with an empty list instead.
    @XmlElement(name = "Clients", namespace = "http://fsrar.ru/WEGAIS/ReplyClient")
    protected ReplyClient.Clients clients;

    public ReplyClient.Clients getClients() {
        return clients;
    }

    // A wrapper assigned here still receives its entries through getClient(), which is the only
    // way to fill the list.
    public void setClients(ReplyClient.Clients value) {
        this.clients = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyClient", propOrder = {"client"})
    public static class Clients {

        // Each Client element becomes one OrgInfoEx entry, in document order.
        @XmlElement(name = "Client", namespace = "http://fsrar.ru/WEGAIS/ReplyClient")
        protected List<OrgInfoEx> client;

        // Creates the list on first use and hands back the live instance, so entries added by
        // callers are marshalled.
        public List<OrgInfoEx> getClient() {
            if (client == null) {
                client = new ArrayList<>();
            }
            return client;
        }
    }
}
