/*
 * Holds one row of a form B certificate as an immutable pair: the row identity and the
 * certificate's registration id, stored inside a ticket's XML item list. With no setters, changing
 * a row means creating a new instance.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Позиция справки Б.
 */
@DataClassEntityField
public class EgaisBTicketItem {

    /**
     * Идентификационный номер позиции накладной. Элемент согласно XSD {@code IdentityRow}.
     */
    @NotNull
    private String identityId;

    /**
     * Регистрационный номер справки Б.
     * В справках формы 2 строка either null, either пустая строка.
     */
    @NotNull
    private String bRegId;

    /**
     * Leaves both fields null despite their NotNull marks; only the two-argument constructor sets
     * them.
     */
    @ConstructorWithoutArgs
    protected EgaisBTicketItem() { }

    public EgaisBTicketItem(@NotNull final String identityId, @NotNull final String bRegId) {
        this.identityId = identityId;
        this.bRegId = bRegId;
    }

    public @NotNull String getIdentityId() {
        return identityId;
    }

    public @NotNull String getBRegId() {
        return bRegId;
    }

    @Override
    public String toString() {
        // For identityId "12" and bRegId "B1" this yields EgaisBTicketItem{identityId='12',
        // bRegId='B1'}.
        return "EgaisBTicketItem{" +
                "identityId='" + identityId + '\'' +
                ", bRegId='" + bRegId + '\'' +
                '}';
    }
}
