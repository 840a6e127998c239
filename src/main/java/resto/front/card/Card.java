/*
 * A card as the system knows it: the slip (track data) read from a magnetic card or typed in. It is
 * embedded in the entities a card belongs to (a user's pass, a discount card, an authorization).
 * The front gets only the slip hash, and display texts show just the last digits of the slip.
 */
package resto.front.card;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.HashUtils;

@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class Card {

    /** Digits of the slip shown in texts. */
    private static final int SHOWN_DIGITS = 4;

    @NotNull
    private final String slip;

    @ConstructorWithoutArgs
    protected Card() {
        this.slip = "";
    }

    public Card(@NotNull String slip) {
        this.slip = slip;
    }

    @NotNull
    public String getSlip() {
        return slip;
    }

    @NotNull
    public String getSlipHash() {
        return HashUtils.sha1Hash(slip);
    }

    /**
     * Owner and masked card, e.g. "Cashier (card *1234)".
     */
    @NotNull
    public String getInfoText(String ownerName) {
        return ownerName + " (card " + getMaskedSlip() + ")";
    }

    @NotNull
    private String getMaskedSlip() {
        return slip.length() <= SHOWN_DIGITS ? slip : "*" + slip.substring(slip.length() - SHOWN_DIGITS);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Card && Objects.equal(slip, ((Card) o).slip);
    }

    @Override
    public int hashCode() {
        return slip.hashCode();
    }

    @Override
    public String toString() {
        return getMaskedSlip();
    }
}
