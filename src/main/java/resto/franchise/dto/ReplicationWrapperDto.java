/*
 * A franchise replication message: the entity DTOs being replicated, the connection groups the
 * receiver should treat as counteragents, the replication task the message belongs to, the
 * sender's feature set (its model change set, refreshed before sending) and, when the receiver
 * sends the message back, the error that stopped the import.
 */
package resto.franchise.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.franchise.FranchiseReplicationTaskObject;
import resto.replication.conversion.ReplicationModelAdapter;

@XmlRootElement(name = "replication")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplicationWrapperDto extends FranchiseMessageDto {

    @XmlElementWrapper(name = "entities")
    @XmlElementRef
    @NotNull
    private List<ReplicationEntityDto> entities = new ArrayList<>();

    @XmlElementWrapper(name = "counteragentConnectionGroups")
    @XmlElement(name = "connectionGroup")
    @NotNull
    private List<CounteragentConnectionGroupDto> counteragentConnectionGroups = new ArrayList<>();

    @NotNull
    private FranchiseReplicationTaskObject taskObject = new FranchiseReplicationTaskObject();

    @XmlElementWrapper(name = "featureSet")
    @XmlElement(name = "feature")
    @NotNull
    private Set<String> featureSet = new TreeSet<>();

    @Nullable
    private String errorMessage;

    /**
     * Для JAXB.
     */
    private ReplicationWrapperDto() {
    }

    public ReplicationWrapperDto(@NotNull Collection<ReplicationEntityDto> entities) {
        this.entities.addAll(entities);
    }

    @NotNull
    public List<ReplicationEntityDto> getEntities() {
        return entities;
    }

    @NotNull
    public List<CounteragentConnectionGroupDto> getCounteragentConnectionGroups() {
        return counteragentConnectionGroups;
    }

    @NotNull
    public FranchiseReplicationTaskObject getTaskObject() {
        return taskObject;
    }

    @NotNull
    public Set<String> getFeatureSet() {
        return featureSet;
    }

    /**
     * Заполняет набор возможностей отправителя текущим набором изменений модели сервера.
     */
    public void refreshFeatureSet() {
        featureSet = new TreeSet<>(RestoServiceLocator.get(ReplicationModelAdapter.class).getCurrentModelChangeSet());
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
