/*
 * Base of the messages sent as XML through the franchise broker (errors, replication and document
 * flow wrappers), so that they can be handled by one message type.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class FranchiseMessageDto {

    protected FranchiseMessageDto() {
    }
}
