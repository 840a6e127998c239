/*
 * Copies a cooking place type's name and its normal and peak default cooking times into a
 * JAXB-bound object written as a placeType element. The id handling is left to the
 * ReplicationEntityDto superclass constructor. Instances have no setters, so the private
 * constructor is the only way JAXB can create one and fill it from XML.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;

@XmlRootElement(name = "placeType")
@XmlAccessorType(XmlAccessType.FIELD)
public class CookingPlaceTypeDto extends ReplicationEntityDto {

    @NotNull
    private String name;

    /**
     * Milliseconds. The value stays 0 when unmarshalled XML has no element for it, and the same
     * applies to the peak value below.
     */
    private int defaultCookingTimeMillis = 0;

    private int defaultCookingTimePeakMillis = 0;

    /**
     * Leaves name null despite the NotNull mark, so the name element in the XML is what fills it.
     */
    private CookingPlaceTypeDto() {
        name = null;
    }

    public CookingPlaceTypeDto(@NotNull CookingPlaceType cookingPlaceType) {
        super(cookingPlaceType);
        this.name = cookingPlaceType.getName();
        this.defaultCookingTimeMillis = cookingPlaceType.getDefaultCookingTimeMillis();
        this.defaultCookingTimePeakMillis = cookingPlaceType.getDefaultCookingTimePeakMillis();
    }

    @NotNull
    public String getName() {
        return name;
    }

    public int getDefaultCookingTimeMillis() {
        return defaultCookingTimeMillis;
    }

    public int getDefaultCookingTimePeakMillis() {
        return defaultCookingTimePeakMillis;
    }
}
