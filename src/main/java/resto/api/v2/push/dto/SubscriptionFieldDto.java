/*
 * Wraps a single field name that sits in a SubscriptionEntityDto's field list. It is only read
 * through its getter after Jackson or JAXB has set it.
 */
package resto.api.v2.push.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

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
public class SubscriptionFieldDto {

    @NotNull
    @XmlElement
    private String fieldName;

    @NotNull
    public String getFieldName() {
        return fieldName;
    }

}
