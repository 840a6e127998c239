/*
 * Holds a subscriber's settings as read from a request. Jackson or JAXB fills the private fields
 * directly, and the class has only getters, so it is never built or changed in code.
 */
package resto.api.v2.push.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * With access type NONE, JAXB binds only the fields marked XmlElement. Jackson is set to see
 * fields of any visibility and to ignore getters and setters.
 */
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class SubscribeSettingsDto {

    @NotNull
    @XmlElement
    private String subscriberAlias;

    @NotNull
    @XmlElement
    private String subscriberUrl;

    @Nullable
    @XmlElement
    private String mediaType;

    /**
     * These primitive ints default to 0 when the payload leaves them out, while the reference
     * fields stay null.
     */
    @XmlElement
    private int notificationPeriodSec;

    @XmlElement
    private int connectTimeoutMillis;

    /**
     * This stays null when the element is absent, so check it before iterating.
     */
    @Nullable
    @XmlElement
    private List<SubscriptionEntityDto> subscriptionEntities;

    @NotNull
    public String getSubscriberAlias() {
        return subscriberAlias;
    }

    @NotNull
    public String getSubscriberUrl() {
        return subscriberUrl;
    }

    @Nullable
    public String getMediaType() {
        return mediaType;
    }

    public int getNotificationPeriodSec() {
        return notificationPeriodSec;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    @Nullable
    public List<SubscriptionEntityDto> getSubscriptionEntities() {
        return subscriptionEntities;
    }

}
