/*
 * Maps each internal shop write-off reason to the code string of a generated EGAIS write-off type,
 * and uses that code both as the value stored in the database and as the key for looking a
 * constant back up from incoming data.
 */
package resto.external.egais.model.shop;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;
import resto.external.egais.dto.generated.TypeWriteOff;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;
import resto.utils.Exceptions;

@DataClassEntityField
public enum EgaisShopWriteoffType implements LocalizableName,
        LocalizableDescription, WithEnumDbString {
    MIXED(TypeWriteOff.ПЕРЕСОРТИЦА.value()),
    SHORTAGE(TypeWriteOff.НЕДОСТАЧА.value()),
    REDUCTION(TypeWriteOff.УЦЕНКА.value()),
    SPOILAGE(TypeWriteOff.ПОРЧА.value()),
    TRANSPORT(TypeWriteOff.ПОТЕРИ.value()),
    CHECK(TypeWriteOff.ПРОВЕРКИ.value()),
    SEIZURE(TypeWriteOff.АРЕСТ.value()),
    OTHER(TypeWriteOff.ИНЫЕ_ЦЕЛИ.value()),
    SALES(TypeWriteOff.РЕАЛИЗАЦИЯ.value()),
    PRODUCTION(TypeWriteOff.ПРОИЗВОДСТВЕННЫЕ_ПОТЕРИ.value()),
    COOKING(TypeWriteOff.ПРИГОТОВЛЕНИЕ.value());

    /**
     * Built while the class initialises, after every constant exists; uniqueIndex throws if two
     * constants share a code, so adding a constant with a duplicate code breaks loading of the
     * whole enum.
     */
    public static final Map<String, EgaisShopWriteoffType> ID_MAP = Maps
            .uniqueIndex(Arrays.asList(values()),
                    EgaisShopWriteoffType::getEgaisId);

    @NotNull
    private final String egaisId;

    EgaisShopWriteoffType(@NotNull String egaisId) {
        this.egaisId = egaisId;
        // A code over 40 characters throws during constant construction, which makes the enum
        // class fail to initialise.
        if (egaisId.length() > 40) {
            throw Exceptions.illegalArgument("Type id is too long: %s", egaisId);
        }
    }

    /**
     * The stored value is the EGAIS code, not the constant name, so renaming a constant leaves
     * stored rows readable, but changing a generated code value does not.
     */
    @Override
    public String getEnumDbString() {
        return getEgaisId();
    }

    @NotNull
    public static EgaisShopWriteoffType byEgaisId(String egaisId) {
        EgaisShopWriteoffType type = ID_MAP.get(egaisId);
        if (type == null) {
            throw Exceptions.illegalArgument("Unknown type id: %s", egaisId);
        }
        return type;
    }

    @NotNull
    public String getEgaisId() {
        return egaisId;
    }
}
