/*
 * Carries an allergen group's name and code for franchise replication.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AllergenGroup;

/**
 * The root element annotation lets this DTO be written on its own, and FranchiseSerializer lists
 * the class so that its context can read the DTO back.
 */
@XmlRootElement(name = "allergenGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class AllergenGroupDto extends ReplicationEntityDto {

    private String name;

    private String code;

    /**
     * Для JAXB.
     */
    private AllergenGroupDto() {
    }

    /**
     * The base constructor takes the entity part; name and code are copied unchanged, and a null
     * one is left out of the XML.
     */
    public AllergenGroupDto(@NotNull AllergenGroup allergenGroup) {
        super(allergenGroup);
        this.name = allergenGroup.getName();
        this.code = allergenGroup.getCode();
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
