/*
 * Names one entity class and the fields of it that a subscription covers. Each field is a
 * SubscriptionFieldDto, and both values are set only by deserialization.
 */
package resto.api.v2.push.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class SubscriptionEntityDto {

    @NotNull
    @XmlElement
    private String entityClassName;

    @NotNull
    @XmlElement
    private List<SubscriptionFieldDto> fields;

    @NotNull
    public String getEntityClassName() {
        return entityClassName;
    }

    /**
     * Returns the same list the binder stored, not a copy, so any change a caller makes to it
     * shows up in this object.
     */
    @NotNull
    public List<SubscriptionFieldDto> getFields() {
        return fields;
    }

}
