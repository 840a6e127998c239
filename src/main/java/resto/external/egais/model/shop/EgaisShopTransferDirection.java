/*
 * Transfer directions, each paired with the EGAIS register it resolves to. Constants are stored by
 * name, so the constructor rejects names longer than MAX_LENGTH, which is also the column length
 * in EgaisShopTransfer.
 */
package resto.external.egais.model.shop;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.egais.model.EgaisRegister;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisShopTransferDirection implements LocalizableName, EnumeratedAsString {
    FROM_SHOP(EgaisRegister.STORE),
    TO_SHOP(EgaisRegister.SHOP);

    EgaisShopTransferDirection(EgaisRegister toRegister) {
        // The enum constructor can read MAX_LENGTH only because it is a compile-time constant.
        // FROM_SHOP has 9 characters and TO_SHOP has 7, so both fit the limit of 10.
        if (name().length() > MAX_LENGTH) {
            throw RestoException.format("Enum name too long: %s.%s", getClass().getSimpleName(), name());
        }
        this.toRegister = toRegister;
    }

    public static final int MAX_LENGTH = 10;

    private final EgaisRegister toRegister;

    @NotNull
    public EgaisRegister toRegister() {
        return toRegister;
    }
}
