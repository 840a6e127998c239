/*
 * Base of the entity snapshots sent to the transport service: the entity's id and revision.
 */
package resto.evoservices.uoc.dto;

import java.util.UUID;

public abstract class EntityUocDto {
    private UUID id;
    private int revision;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }
}
