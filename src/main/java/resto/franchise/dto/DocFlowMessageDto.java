/*
 * A franchise document flow message: documents (production orders, outgoing invoices) addressed to
 * a connection group, optionally with the replication of the nomenclature they refer to, and the
 * sender's feature set (its model change set, refreshed before sending).
 */
package resto.franchise.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.replication.conversion.ReplicationModelAdapter;

@XmlRootElement(name = "docFlow")
@XmlAccessorType(XmlAccessType.FIELD)
public class DocFlowMessageDto extends FranchiseMessageDto {

    /**
     * Подключение, которому адресованы документы.
     */
    private UUID connectionId;

    @XmlElementWrapper(name = "documents")
    @XmlElementRef
    @NotNull
    private List<DocumentDto> documents = new ArrayList<>();

    @Nullable
    private ReplicationWrapperDto replication;

    @XmlElementWrapper(name = "featureSet")
    @XmlElement(name = "feature")
    @NotNull
    private Set<String> featureSet = new TreeSet<>();

    /**
     * Для JAXB.
     */
    private DocFlowMessageDto() {
    }

    public DocFlowMessageDto(@NotNull UUID connectionId, @NotNull List<DocumentDto> documents,
                             @Nullable ReplicationWrapperDto replication) {
        this.connectionId = connectionId;
        this.documents.addAll(documents);
        this.replication = replication;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    @NotNull
    public List<DocumentDto> getDocuments() {
        return documents;
    }

    @Nullable
    public ReplicationWrapperDto getReplication() {
        return replication;
    }

    @NotNull
    public Set<String> getFeatureSet() {
        return featureSet;
    }

    /**
     * Заполняет набор возможностей отправителя (и вложенной репликации) текущим набором изменений модели.
     */
    public void refreshFeatureSet() {
        featureSet = new TreeSet<>(RestoServiceLocator.get(ReplicationModelAdapter.class).getCurrentModelChangeSet());
        if (replication != null) {
            replication.refreshFeatureSet();
        }
    }
}
