/*
 * Modifier binding of an imported product or group: the modifier's id, whether it is required,
 * its minimum, maximum and default amounts and the display flags.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ChoiceBindingDto {

    /**
     * Id of the bound modifier; stays null if the element is missing.
     */
    @XmlElement
    private Guid modifier;

    @XmlElement
    private boolean required;

    /**
     * Primitive int: a missing element leaves 0, which cannot be told apart from an explicit 0.
     * Nothing here checks that minimumAmount is no greater than defaultAmount, or defaultAmount no
     * greater than maximumAmount.
     */
    @XmlElement
    private int minimumAmount;

    @XmlElement
    private int maximumAmount;

    @XmlElement
    private int defaultAmount;

    /**
     * Primitive boolean, so a missing element reads as false.
     */
    @XmlElement
    private boolean hideIfDefaultAmount;

    @XmlElement
    private boolean childModifiersHaveMinMaxRestrictions;

    /**
     * The only constructor, and it is protected, so instances come from deserialization rather
     * than from callers.
     */
    @ConstructorWithoutArgs
    protected ChoiceBindingDto() {
    }

    public Guid getModifier() {
        return modifier;
    }

    public boolean isRequired() {
        return required;
    }

    public int getMinimumAmount() {
        return minimumAmount;
    }

    public int getMaximumAmount() {
        return maximumAmount;
    }

    public int getDefaultAmount() {
        return defaultAmount;
    }

    public boolean isHideIfDefaultAmount() {
        return hideIfDefaultAmount;
    }

    public boolean isChildModifiersHaveMinMaxRestrictions() {
        return childModifiersHaveMinMaxRestrictions;
    }
}
