/*
 * Carries only the alias that names one subscriber. Jackson or JAXB fills it from a request, and
 * it is read through its single getter.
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
public class SubscriberDto {

    /**
     * JAXB finds this field through XmlElement, and Jackson through field visibility, because
     * getters are hidden from Jackson.
     */
    @NotNull
    @XmlElement
    private String subscriberAlias;

    @NotNull
    public String getSubscriberAlias() {
        return subscriberAlias;
    }

}
