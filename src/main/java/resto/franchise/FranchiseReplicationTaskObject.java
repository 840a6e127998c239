/*
 * The task a franchise replication message belongs to, carried inside the message: its state
 * (sending, or failed when the receiver sends it back) and which extra product and product group
 * fields it replicates.
 */
package resto.franchise;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field access means JAXB fills the private fields directly when a message is read, not through
 * the setters, so the set copies made in the setters apply only to calls from code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FranchiseReplicationTaskObject {

    @Nullable
    private FranchiseReplicationStatus status;

    /**
     * Written as a productFields element holding one field element per value; when the element is
     * absent on reading, the empty set from the initializer stays in place.
     */
    @XmlElementWrapper(name = "productFields")
    @XmlElement(name = "field")
    @NotNull
    private Set<ProductReplicatableField> productFields = new HashSet<>();

    @XmlElementWrapper(name = "productGroupFields")
    @XmlElement(name = "field")
    @NotNull
    private Set<ProductGroupReplicatableField> productGroupFields = new HashSet<>();

    @Nullable
    public FranchiseReplicationStatus getStatus() {
        return status;
    }

    public void setStatus(@Nullable FranchiseReplicationStatus status) {
        this.status = status;
    }

    /**
     * Returns the live set, so adding to it changes which fields this task replicates, whereas the
     * setter stores its own copy and so does not see later changes to the caller's set.
     */
    @NotNull
    public Set<ProductReplicatableField> getProductFields() {
        return productFields;
    }

    public void setProductFields(@NotNull Set<ProductReplicatableField> productFields) {
        this.productFields = new HashSet<>(productFields);
    }

    @NotNull
    public Set<ProductGroupReplicatableField> getProductGroupFields() {
        return productGroupFields;
    }

    public void setProductGroupFields(@NotNull Set<ProductGroupReplicatableField> productGroupFields) {
        this.productGroupFields = new HashSet<>(productGroupFields);
    }
}
