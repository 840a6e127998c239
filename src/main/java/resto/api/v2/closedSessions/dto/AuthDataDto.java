/*
 * Flattens an AuthData into a serializable pair: the user's UUID and the slip of its card, each
 * null when absent. XML writes only the @XmlElement fields, while Jackson binds all fields
 * directly.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.card.AuthData;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AuthDataDto {
    @XmlElement
    private UUID user;
    @XmlElement
    @Nullable
    private String card;

    /**
     * No-argument constructor for the serialization frameworks; both fields start null.
     */
    protected AuthDataDto() {
        this.user = null;
        this.card = null;
    }

    public AuthDataDto(@NotNull AuthData authData) {
        user = Guid.toUuidNullable(authData.getUser());
        card = authData.getCard() == null ? null : authData.getCard().getSlip();
    }
}
