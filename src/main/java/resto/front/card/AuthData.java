/*
 * Holds who performed an action: a required user and, when access came through a card, that card.
 * Embedded in other persistent entities. getInfoText builds the display text from both, and
 * toString returns the same text. createSystem fills the user from the cafe setup's system user
 * and leaves the card empty.
 */
package resto.front.card;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.CafeSetup;
import resto.front.User;

/**
 * Данные об аутентификации: пользователь и, при наличии, карта,
 * через которую был произведен доступ
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class AuthData {
    /**
     * The user is persisted through a custom reference type named in the annotation.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @NotNull User user;

    private @Nullable Card card;

    /**
     * This leaves user null, so getUser and getInfoText are only reliable on instances built by
     * the public constructor or loaded with data.
     */
    @ConstructorWithoutArgs
    protected AuthData() {
        //Hibernate only
        this.user = null;
    }

    /**
     * Основной конструктор.
     *
     * @param user - пользователь, всегда задан. Для системной авторизации
     *               см. createSystem
     * @param card - карта, через которую был произведен доступ, либо null;
     *               используется в описании вместе с именем пользователя
     */
    public AuthData(@NotNull User user, @Nullable Card card) {
        this.user = user;
        this.card = card;
    }

    public @NotNull User getUser() {
        return user;
    }

    /**
     * @return Карта, если доступ был произведен через нее, либо null в противном случае
     */
    public @Nullable Card getCard() {
        return card;
    }

    /**
     * With a card, formatting is delegated to the card using the user's name. Without one, the
     * name is suffixed, e.g. user "Cashier" gives "Cashier (no card)".
     */
    public String getInfoText() {
        if (card != null)
            return card.getInfoText(user.getName());

        return user.getName() + " (no card)";
    }

    public String getOwnerName() {
        return getUser().getName();
    }

    @Override
    public String toString() {
        return getInfoText();
    }

    /**
     * Возвращает AuthData, в котором заполнен только System пользователь
     */
    public static AuthData createSystem() {
        // The card is always null here, so getInfoText for this instance takes the "(no card)"
        // branch.
        return new AuthData(CafeSetup.getCafe().getSystemUser(), null);
    }
}
