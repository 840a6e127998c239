/*
 * Transport kinds, each pairing a three-digit code with an EGAIS string taken from
 * WbCTransportType. Lookup by EGAIS code falls back to T419 for any value it does not know.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.external.egais.dto.generated.WbCTransportType;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisTransportType implements LocalizableName {
    T410("410", WbCTransportType.AIRCRAFT.value(), "Воздушный транспорт"),
    T411("411", WbCTransportType.SHIP.value(), "Водный транспорт"),
    T412("412", WbCTransportType.RAILWAY.value(), "Железнодорожный транспорт"),
    T413("413", WbCTransportType.CAR.value(), "Автомобильный транспорт"),
    T419("419", WbCTransportType.OTHER.value(), "Иные транспортные средства");

    private final String code;
    private final String egaisCode;

    EgaisTransportType(@NotNull String code, @NotNull String egaisCode, @NotNull String name) {
        this.code = code;
        this.egaisCode = egaisCode;
    }

    /**
     * Scans values() in declaration order. Each constant's own egaisCode is the receiver of
     * equals, so a null argument matches nothing and, like any unknown code, returns T419 instead
     * of throwing.
     */
    @NotNull
    public static EgaisTransportType byEgaisCodeOrDefault(@Nullable String egaisCode) {
        for(EgaisTransportType egaisTransportType : values()) {
            if (egaisTransportType.egaisCode.equals(egaisCode)) return egaisTransportType;
        }
        return T419;
    }

    public String getCode() {
        return code;
    }

    public String getEgaisCode() {
        return egaisCode;
    }
}
