/*
 * A nutrition component in the products API reference list: its id, name and display priority.
 */
package resto.api.v1.document.dto.product;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marshalled as the root element nutritionComponent. Unlike the import DTOs here, it has setters
 * and the implicit public no-arg constructor, so code can fill it field by field before it is
 * written.
 */
@XmlRootElement(name = "nutritionComponent")
@XmlAccessorType(XmlAccessType.NONE)
public class NutritionComponentInfoDto {

    @XmlElement
    private UUID id;

    @XmlElement
    private String name;

    /**
     * Primitive int: it stays 0 unless setPriority is called.
     */
    @XmlElement
    private int priority;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
