/*
 * EGAIS exchange format, version 2: the reply to an organization directory query.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The version 2 counterpart of ReplyClient: the ReplyClient_v2 namespace with OrgInfoExV2 entries.
 * Elements in the version 1 namespace are not read into it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyClientV2", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2", propOrder = {"clients"})
public class ReplyClientV2 {

    // Null when the Clients element is missing, so check it before calling getClient().
    @XmlElement(name = "Clients", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2")
    protected ReplyClientV2.Clients clients;

    public ReplyClientV2.Clients getClients() {
        return clients;
    }

    public void setClients(ReplyClientV2.Clients value) {
        this.clients = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2", propOrder = {"client"})
    public static class Clients {

        // Each Client element in the ReplyClient_v2 namespace maps to one OrgInfoExV2 entry, in
        // document order.
        @XmlElement(name = "Client", namespace = "http://fsrar.ru/WEGAIS/ReplyClient_v2")
        protected List<OrgInfoExV2> client;

        // Lazily creates and returns the live list; no setter exists, so it is the only way to add
        // entries.
        public List<OrgInfoExV2> getClient() {
            if (client == null) {
                client = new ArrayList<>();
            }
            return client;
        }
    }
}
