/*
 * Reports the outcome of a subscription call: the result status, the notifier status as both an
 * enum and localized text, the instance id and an optional expiry. It is built once through its
 * constructor. Jackson writes it out from its fields, and JAXB can write it as a root element.
 */
package resto.api.v2.push.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v2.entities.dto.ResultStatus;
import resto.db.Guid;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class SubscriptionResultDto {

    @NotNull
    @XmlElement
    private ResultStatus result;

    @NotNull
    @XmlElement
    private NotifierStatusDto notifierStatus;

    @NotNull
    @XmlElement
    private String notifierStatusLocalized;

    /**
     * Null whenever the constructor receives no expiry.
     */
    @Nullable
    @XmlElement
    private Date expireDateTime;

    @NotNull
    @XmlElement
    private Guid instanceId;

    /**
     * Required by JAXB to build its context; not for use in code.
     */
    @SuppressWarnings("unused")
    private SubscriptionResultDto() {
    }

    /**
     * Takes instanceId before expireDateTime, the reverse of the field order, so pass positional
     * arguments with care. There are no getters or setters, so nothing in the class changes these
     * values after construction.
     */
    public SubscriptionResultDto(@NotNull final ResultStatus result,
                                 @NotNull final NotifierStatusDto notifierStatus,
                                 @NotNull final String notifierStatusLocalized,
                                 @NotNull final Guid instanceId,
                                 @Nullable final Date expireDateTime) {
        this.result = result;
        this.notifierStatus = notifierStatus;
        this.notifierStatusLocalized = notifierStatusLocalized;
        this.instanceId = instanceId;
        this.expireDateTime = expireDateTime;
    }

}
