/*
 * A discount applied to an order because of a discount card. It keeps the card that triggered it
 * and takes its percent and type from that card's type. It can also hold a second card from which
 * the discount is rolled. Instances built from a card are always marked manual.
 */
package resto.front.order.discount;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.card.AuthData;
import resto.front.card.Card;
import resto.front.card.DiscountCard;

@DataClass
public class DiscountCardItem extends Discount {

    /** Карта скидки, инициировавшая эту скидку */
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private DiscountCard card;
    
    /** Карта, с которой разыгрывается данная скидка */ 
    @DefaultNull
    private Card rolledCard;
    
    protected DiscountCardItem() {
    }

    /**
     * A card with no type gives the base discount a null percent and a null type.
     */
    public DiscountCardItem(DiscountCard card, AuthData authData) {
        super(card.getType() != null ? card.getType().getPercent() : null, authData, card.getType());
        this.card = card;
        this.setManual(true);
    }

    public DiscountCard getDiscountCard() {
        return card;
    }

    public DiscountCard getCard() {
        return card;
    }

    public void setCard(DiscountCard card) {
        this.card = card;
    }

    @NotNull
    public String getCardOwnerName() {
        return card == null ? "" : card.getOwnerName();
    }

    public Card getRolledCard() { return rolledCard; }
    public void setRolledCard(Card rolledCard) { this.rolledCard = rolledCard; }

}
