/*
 * A franchise update message: changed entities (sales events, nomenclature and the dictionaries
 * they refer to) serialized as they are, in the order given.
 */
package resto.franchise.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;

@XmlRootElement(name = "update")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateWrapperDto extends FranchiseMessageDto {

    @XmlElementWrapper(name = "entities")
    @XmlAnyElement(lax = true)
    @NotNull
    private List<Object> entities = new ArrayList<>();

    /**
     * Для JAXB.
     */
    private UpdateWrapperDto() {
    }

    public UpdateWrapperDto(@NotNull Collection<? extends Entity> entities) {
        this.entities.addAll(entities);
    }

    @NotNull
    public List<Object> getEntities() {
        return entities;
    }
}
