/*
 * Lists the supported waybill format versions, each tied to its EGAIS FormatType code string.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.egais.dto.generated.FormatType;
import resto.utils.log4j.RestoLogger;

@DataClassEntityField
public enum EgaisApiVersion implements EnumeratedAsString {
    V1(FormatType.WAY_BILL.value()),
    V2(FormatType.WAY_BILL_V_2.value()),
    V3(FormatType.WAY_BILL_V_3.value()),
    V4(FormatType.WAY_BILL_V_4.value());

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * This is the column length for the stored constant name, so every constant name must fit in
     * 10 characters.
     */
    public static final int MAX_LENGTH = 10;

    @NotNull
    private final String egaisCode;

    EgaisApiVersion(@NotNull String egaisCode) {
        this.egaisCode = egaisCode;
    }

    @NotNull
    public String getEgaisCode() {
        return egaisCode;
    }
}
