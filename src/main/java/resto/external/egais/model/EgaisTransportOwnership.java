/*
 * A two-value ownership-transfer flag whose EGAIS code is taken from WbChangeOwnershipTypeV4. Each
 * constant converts to the matching constant of both WbChangeOwnershipType and
 * WbChangeOwnershipTypeV4.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.external.egais.dto.generated.WbChangeOwnershipType;
import resto.external.egais.dto.generated.WbChangeOwnershipTypeV4;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisTransportOwnership implements LocalizableName {
    IS_CHANGE(WbChangeOwnershipTypeV4.IS_CHANGE.value(), "Перешло"),
    NOT_CHANGE(WbChangeOwnershipTypeV4.NOT_CHANGE.value(), "Не перешло");

    private final String egaisCode;

    EgaisTransportOwnership(@NotNull String egaisCode, @NotNull String name) {
        this.egaisCode = egaisCode;
    }

    public String getEgaisCode() {
        return egaisCode;
    }

    /**
     * Every constant other than IS_CHANGE maps to NOT_CHANGE, so a new constant would need this
     * ternary changed as well.
     */
    @NotNull
    public WbChangeOwnershipType getValueAct() {
        return this == IS_CHANGE ? WbChangeOwnershipType.IS_CHANGE : WbChangeOwnershipType.NOT_CHANGE;
    }

    @NotNull
    public WbChangeOwnershipTypeV4 getValueV4() {
        return this == IS_CHANGE ? WbChangeOwnershipTypeV4.IS_CHANGE : WbChangeOwnershipTypeV4.NOT_CHANGE;
    }
}
