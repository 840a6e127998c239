/*
 * Internal incoming types, each bound to an id string taken from the generated TypeChargeOn
 * values. The database column stores that id rather than the constant name, and byEgaisId maps it
 * back through ID_MAP.
 */
package resto.external.egais.model.shop;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;
import resto.external.egais.dto.generated.TypeChargeOn;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;
import resto.utils.Exceptions;

/**
 * Внутренний тип прихода ЕГАИС.
 */
@DataClassEntityField
public enum EgaisShopIncomingType implements LocalizableName, LocalizableDescription, WithEnumDbString {
    /**
     * Пересортица
     */
    MIXED(TypeChargeOn.ПЕРЕСОРТИЦА.value()),

    /**
     * Излишки
     */
    SURPLUS(TypeChargeOn.ИЗЛИШКИ.value()),

    /**
     * Приходование остатков
     */
    OPENING(TypeChargeOn.ПРОДУКЦИЯ_ПОЛУЧЕННАЯ_ДО_01_01_2016.value()),

    /**
     * Производство/сливы
     */
    PRODUCTION(TypeChargeOn.ПРОИЗВОДСТВО_СЛИВЫ.value()),

    ;
    /**
     * Maps.uniqueIndex throws if two constants share an id, which would make enum initialization
     * fail. It also returns an immutable map.
     */
    public static final Map<String, EgaisShopIncomingType> ID_MAP = Maps.uniqueIndex(
            Arrays.asList(values()),
            EgaisShopIncomingType::getEgaisId
    );

    /**
     * Id типа в данных ЕГАИС
     */
    private final @NotNull String egaisId;

    EgaisShopIncomingType(@NotNull String egaisId) {
        this.egaisId = egaisId;
        // The limit of 40 matches the column length declared for egaisIncomingType in
        // EgaisShopIncoming. An id that would not fit stops the enum from loading.
        if (egaisId.length() > 40) {
            throw Exceptions.illegalArgument("Type id is too long: %s", egaisId);
        }
    }

    @Override
    public String getEnumDbString() {
        // The stored value is the EGAIS id, so renaming a constant keeps existing rows readable,
        // but changing an id does not.
        return getEgaisId();
    }

    @NotNull
    public static EgaisShopIncomingType byEgaisId(String id) {
        EgaisShopIncomingType type = ID_MAP.get(id);
        if (type == null) {
            throw Exceptions.illegalArgument("Unknown type id: %s", id);
        }
        return type;
    }

    @NotNull
    public String getEgaisId() {
        return egaisId;
    }
}
