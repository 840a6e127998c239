/*
 * Builds a single-line delivery address from a map of entered fields. Each non-blank field is
 * trimmed, wrapped in its localized label and followed by the localized parts delimiter. The nine
 * results fill the AddressFormat message in a fixed order, and the delimiter characters are then
 * stripped from both ends of the result.
 */
package resto.back.reports.olap.custom.delivery;

import com.google.common.base.Function;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoReportResources;

/**
 * Функция для форматирования адреса из введённых данных.
 */
public class AddressFunction implements Function<Map<String, String>, String> {

    @NotNull
    @Override
    public String apply(Map<String, String> fields) {
        // The UAE regional feature changes only the labels for street and house; the map keys read
        // stay the same.
        final boolean isUseUaeAddressingSystem =
                LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);
        // A missing or blank field yields an empty string, so it adds neither a label nor a
        // delimiter to the message.
        final String addressInStringView = LocalizationUtil.getMessage(
                RestoReportResources.AddressFormat,
                getFormatedFieldWithDelimiter(
                        isUseUaeAddressingSystem ? RestoReportResources.Address_uaeStreet : RestoReportResources.Address_street,
                        fields.get("street")),
                getFormatedFieldWithDelimiter(RestoReportResources.Address_index,
                        fields.get("index")),
                getFormatedFieldWithDelimiter(
                        isUseUaeAddressingSystem ? RestoReportResources.Address_uaeAddressDetails : RestoReportResources.Address_house,
                        fields.get("house")),
                getFormatedFieldWithDelimiter(RestoReportResources.Address_building,
                        fields.get("building")),
                getFormatedFieldWithDelimiter(RestoReportResources.Address_flat,
                        fields.get("flat")),
                getFormatedFieldWithDelimiter(RestoReportResources.Address_entrance,
                        fields.get("entrance")),
                getFormatedFieldWithDelimiter(RestoReportResources.Address_floor,
                        fields.get("floor")),
                getFormatedFieldWithDelimiter(RestoReportResources.Address_doorphone,
                        fields.get("doorphone")),
                getFormatedFieldWithDelimiter(null, // у Additional нет формата значения
                        fields.get("additional"))
        );

        // strip treats the delimiter as a set of characters, not a suffix. With ", " it removes
        // the trailing ", " left by the last part, and also any comma or space at either end of
        // the value text.
        return StringUtils.strip(addressInStringView, getAddressPartsDelimiterWithSpace());
    }

    /**
     * Форматирование поля адреса.
     * Если в base null, то к значению не применяется дополнительная обработка.
     */
    private static String getFormatedFieldWithDelimiter(
            @Nullable LocalizedMessages base, @Nullable String fieldValue) {
        // null, empty and whitespace-only values all count as absent.
        if (!org.springframework.util.StringUtils.hasText(fieldValue)) {
            return "";
        }

        final String trimmedValue = fieldValue.trim();
        // Every present part ends with the delimiter. The extra one after the last part is removed
        // only by the strip in apply.
        return String.format("%s%s",
                base == null ? trimmedValue : LocalizationUtil.getMessage(base, trimmedValue),
                getAddressPartsDelimiterWithSpace());
    }

    /**
     * Разделитель частей адреса, в котором {space} заменён на пробел.
     */
    private static String getAddressPartsDelimiterWithSpace() {
        // The message is looked up again on every call, which happens once per present field and
        // once more in apply.
        return LocalizationUtil.getMessage(RestoReportResources.AddressPartsDelimiter)
                .replace("{space}", " ");
    }
}
