/*
 * Request body that names one entity by its id; the id may be missing, which the services report.
 */
package resto.api.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class IdDto {
    @XmlElement
    @Nullable
    private UUID id;

    protected IdDto() {
    }

    public IdDto(@Nullable UUID id) {
        this.id = id;
    }

    @Nullable
    public UUID getId() {
        return id;
    }
}
