/*
 * Base of the entity DTOs that franchise replication sends: it keeps the entity's id as known
 * across the franchise and the id of its original. For a franchise-replicated entity both come
 * from its franchise ids (falling back to its own id); any other entity uses its own id for both.
 * Two DTOs of the same class with the same id are equal, so a set holds each entity once.
 */
package resto.franchise.dto;

import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;

import com.google.common.base.MoreObjects;

import resto.db.Entity;
import resto.franchise.FranchiseReplicatableEntity;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ReplicationEntityDto {

    @NotNull
    private UUID id;

    @NotNull
    private UUID originalId;

    /**
     * Для JAXB: поля заполняются при разборе XML.
     */
    protected ReplicationEntityDto() {
        this.id = null;
        this.originalId = null;
    }

    protected ReplicationEntityDto(@NotNull UUID id, @NotNull UUID originalId) {
        this.id = id;
        this.originalId = originalId;
    }

    protected ReplicationEntityDto(@NotNull Entity entity) {
        if (entity instanceof FranchiseReplicatableEntity) {
            FranchiseReplicatableEntity replicatableEntity = (FranchiseReplicatableEntity) entity;
            this.id = DtoHelper.getUniqueId(replicatableEntity);
            this.originalId = DtoHelper.getOriginalUUID(replicatableEntity);
        } else {
            this.id = entity.getId().toUUID();
            this.originalId = this.id;
        }
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public UUID getOriginalId() {
        return originalId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((ReplicationEntityDto) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), id);
    }

    /**
     * Основа для toString: наследники добавляют к ней свои поля.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("originalId", originalId);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
