/*
 * Pairs a UUID with a name as a small IdName value that JAXB writes under the root element
 * "document", built either from its two parts or from any object that is both Entity and Named.
 */
package resto.api.v1.document.dto.product;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.dto.IdName;
import resto.db.Entity;
import resto.utils.Named;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
public class ProductPropertyInfoDto implements IdName {

    @XmlElement
    private UUID id;

    @XmlElement
    private String name;

    /**
     * Needed for JAXB unmarshalling; id and name stay null until set.
     */
    public ProductPropertyInfoDto() {
    }

    /**
     * Copies the id, converted with toUUID, and the name once, so later changes to the entity are
     * not reflected here.
     */
    public <T extends Entity & Named> ProductPropertyInfoDto(@NotNull T entity) {
        this.id = entity.getId().toUUID();
        this.name = entity.getName();
    }

    public ProductPropertyInfoDto(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
