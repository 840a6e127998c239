/*
 * Carries a connection group's connection id and name as a connectionGroup XML element. Identity
 * rests on connectionId alone, because equals and hashCode ignore name. Two groups with the same
 * id but different names are therefore equal and collapse into one entry of a hash set or map. The
 * public constructor turns the group's id into a plain UUID with toUUID.
 */
package resto.franchise.dto;

import com.google.common.base.MoreObjects;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.franchise.ConnectionGroup;

@XmlRootElement(name = "connectionGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class CounteragentConnectionGroupDto {
    @NotNull
    private UUID connectionId;
    private String name;

    /**
     * Конструктор для JAXB.
     */
    @ConstructorWithoutArgs
    private CounteragentConnectionGroupDto() {
        // An instance made here has no connectionId until JAXB fills it, so equals and hashCode
        // throw NullPointerException before then.
        this.connectionId = null;
    }

    public CounteragentConnectionGroupDto(@NotNull ConnectionGroup connectionGroup) {
        this.connectionId = connectionGroup.getConnectionId().toUUID();
        this.name = connectionGroup.getName();
    }

    public String getName() {
        return name;
    }

    @NotNull
    public UUID getConnectionId() {
        return connectionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without reaching the field
        // comparison.
        if (!(o instanceof CounteragentConnectionGroupDto)) {
            return false;
        }
        CounteragentConnectionGroupDto that = (CounteragentConnectionGroupDto) o;
        return connectionId.equals(that.connectionId);
    }

    @Override
    public int hashCode() {
        return connectionId.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("connectionId", connectionId)
                .add("name", name)
                .toString();
    }
}
