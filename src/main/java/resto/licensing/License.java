/*
 * Holds one license's header fields and its module-to-restriction tree, answers restriction and
 * feature-bit queries from that tree, and renders the same data as one canonical comma-joined
 * string for signing. Every query goes through getRestriction, a two-level lookup by module id and
 * then restriction id; getRestrictionThresholdSafe, isTariffEnabled and isRegionalFeatureEnabled
 * all build on it. formatDataForSigning, equals and hashCode cover the same header fields plus the
 * restrictions. Module names, signatures, certificates and the certificate expiration date stay
 * outside all three. The hash is cached on first use, so fields and maps should be filled before
 * it is taken.
 */
package resto.licensing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.Base64Encoder;
import resto.utils.DateUtils;

@DataClass(convert = false)
public final class License {

    /** Текущая поддерживаемая версия данных лицензии. */
    private static final int CURRENT_VERSION = 9;

    /** Паттерн безопасных символов для подписи. */
    @RegExp
    static final String SAFE_CHARS_FOR_SIGNING_PATTERN = "[-_0-9A-Za-z]*";

    /**
     * Set through setVersion, the only header field with a setter here; it takes part in signing,
     * equality and the hash.
     */
    private int version;
    private Guid id;
    private String hwId;
    private String name;
    private String companyName;
    private Guid organizationId;
    /** Номер организации в CRM. */
    private Integer crmOrganizationId;
    private String description;
    private Date generated;
    private Date expiration;
    private String serialNumber;

    /**
     * Cleared by maskFields; because it takes part in signing, equality and the hash, a masked
     * license formats and compares differently from the unmasked one.
     */
    @Nullable
    private String iikoUserPasswordHash;

    /** Снятия ограничений для данной лицензии. Упорядоченное дерево словарей ModuleId-RestrictionId-Restriction. */
    private final SortedMap<Integer, Map<Integer, Restriction>> restrictionsByModule = Maps.newTreeMap();

    /**
     * Display names by module id, read only by toString, so they never affect signing, equality or
     * the hash.
     */
    private final SortedMap<Integer, String> moduleNames = Maps.newTreeMap();

    /**
     * Only toString reads these two lists here, to mark the license as signed and to count
     * entries; formatDataForSigning leaves both out.
     */
    private final List<String> signatures = Lists.newArrayList();
    private final List<String> certificates = Lists.newArrayList();

    @Transient
    @Nullable
    private transient Date certificateExpirationDate = null;

    /**
     * Lazy cache for hashCode(), where null means not yet computed. Nothing resets it, so later
     * setVersion calls or edits through the returned maps leave the old value in place.
     */
    @Transient
    private transient Integer hashCode = null;

    public static int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Стираем хэш пароля пользователя в лицензии.
     */
    public void maskFields() {
        // After this the signing string has (null) in the password-hash position.
        iikoUserPasswordHash = null;
    }

    /**
     * Получить ограничение по его id в этой лицензии.
     * @param moduleId Идентификатор модуля iiko.
     * @param restrictionId Идентификатор ограничения.
     * @return Ограничение или null.
     */
    @Nullable
    public Restriction getRestriction(final Integer moduleId, @NotNull final RestrictionId restrictionId) {

        // An unknown module and an unknown restriction inside a known module both give null; a
        // restriction stored with a null value gives null as well.
        if (!restrictionsByModule.containsKey(moduleId))
            return null;

        final Map<Integer, Restriction> moduleRestrictions = restrictionsByModule.get(moduleId);
        // Inner maps are keyed by RestrictionId.getValue(), not by the RestrictionId object.
        if (!moduleRestrictions.containsKey(restrictionId.getValue()))
            return null;

        return moduleRestrictions.get(restrictionId.getValue());
    }

    /**
     * Проверить наличие ограничения по его id в этой лицензии.
     */
    public boolean isRestrictionPresent(final Integer moduleId, final RestrictionId restrictionId) {
        return getRestriction(moduleId, restrictionId) != null;
    }

    /**
     * Проверить наличие модуля лицензии по его id.
     */
    public boolean isModulePresent(final Integer moduleId) {
        return restrictionsByModule.containsKey(moduleId);
    }

    /**
     * Получить значение ограничения (threshold) по указанному id в этой лицензии.
     * При этом никогда не будет выброшено исключение изначального механизма читалки ключа, при отсутствии нужной ф-ии
     * или ограничения в ключе, вместо этого вернётся указанное по умолчанию значение.
     * @param moduleId Идентификатор модуля iiko.
     * @param restrictionId Идентификатор ограничения.
     * @param defaultValue Значение по умолчанию.
     * @return Значение указанного ограничения или значение по умолчанию.
     */
    @NotNull
    public <T> T getRestrictionThresholdSafe(final Integer moduleId, @NotNull final RestrictionId restrictionId, @NotNull final T defaultValue) {

        // The default is returned only when the restriction is missing; a present restriction
        // returns its threshold as it is.
        final Restriction restriction = getRestriction(moduleId, restrictionId);
        if (restriction == null)
            return defaultValue;

        final Object threshold = restriction.getThreshold();

        // The cast is unchecked, so a threshold of a type other than T is not detected here but
        // only where the caller uses the result.
        @SuppressWarnings("unchecked")
        final T result = (T) threshold;

        return result;
    }

    /**
     * Проверить включен ли в лицензии данный источник тарифов
     * Сейчас он проверляется через EDITION битовую маску [гад]
     *
     * @param tariffId идентификатор источника в битовой маске
     * @return true, если включен
     */
    public boolean isTariffEnabled(@NotNull TariffId tariffId) {

        // A missing EDITION restriction yields the empty default, which leaves every tariff off.
        String bitMaskString = getRestrictionThresholdSafe(ModuleId.ADDITIONAL_INFO.getValue(), RestrictionId.EDITION, "");
        if (!bitMaskString.isEmpty()) {
            // The mask is a decimal number: for "5" bits 0 and 2 are set, so tariff index 2 is on
            // and index 1 is off. A non-numeric value makes BigInteger throw
            // NumberFormatException.
            BigInteger bitMask = new BigInteger(bitMaskString, 10);
            return bitMask.testBit(tariffId.getIndex());
        }

        // иначе всегда выключено
        return false;
    }

    /**
     * Проверяет, включена ли региональная фича регионального модуля.
     * Фичи определяются через битовую маску EDITION модуля REGIONAL_FEATURES. Если маска не указана,
     * используем дефолтное состояние фичи.
     *
     * Формат маски: шестнадцатеричная строка с префиксом 0x, например
     *  0x0000000000000000000000000000000000000000000000000000000000000001
     */
    public boolean isRegionalFeatureEnabled(@NotNull RegionalFeatureId regionalFeatureId) {
        // Only a value starting with 0x is read as a mask; an empty or unprefixed value falls back
        // to the feature's own default below.
        String bitMaskString = getRestrictionThresholdSafe(ModuleId.REGIONAL_FEATURES.getValue(), RestrictionId.EDITION, "");
        String prefix = "0x";
        if (!bitMaskString.isEmpty() && bitMaskString.startsWith(prefix)) {
            // Hex digits after the prefix: for "0x5" bits 0 and 2 are set, so feature index 2 is
            // on.
            BigInteger bitMask = new BigInteger(bitMaskString.substring(prefix.length(), bitMaskString.length()), 16);
            return bitMask.testBit(regionalFeatureId.getIndex());
        }
        return regionalFeatureId.isEnabledWhenModuleIsMissing();
    }

    /**
     * Значение хэша объекта лицензии.
     * @return Хэш-код
     */
    public int getLicenseHash() {
        // Same value as hashCode(), cached after the first call.
        return hashCode();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Guid getId() {
        return id;
    }

    public String getHwId() {
        return hwId;
    }

    public String getName() {
        return name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Guid getOrganizationId() {
        return organizationId;
    }

    public Integer getCrmOrganizationId() {
        return crmOrganizationId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Nullable
    public String getIikoUserPasswordHash() {
        return iikoUserPasswordHash;
    }

    public String getDescription() {
        return description;
    }

    public Date getGenerated() {
        return generated;
    }

    public Date getExpiration() {
        return expiration;
    }

    /**
     * The live maps and lists are returned, not copies; changes made through them alter signing
     * data and equality but not an already cached hash.
     */
    public SortedMap<Integer, Map<Integer, Restriction>> getRestrictionsByModule() {
        return restrictionsByModule;
    }

    public SortedMap<Integer, String> getModuleNames() {
        return moduleNames;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    public List<String> getCertificates() {
        return certificates;
    }

    @Nullable
    public Date getCertificateExpirationDate() {
        return certificateExpirationDate;
    }

    public void setCertificateExpirationDate(@Nullable Date certificateExpirationDate) {
        // Touches only the transient field, so the hash and the signing string are unaffected.
        this.certificateExpirationDate = DateUtils.copyDate(certificateExpirationDate);
    }

    /**
     * Формат полей лицензии для подписи.
     * @return Строка с исходными полями лицензии.
     */
    public String formatDataForSigning() {

        // Compiled on each call; strings that fully match it are written verbatim and all others
        // are Base64-wrapped.
        final Pattern safeCharsPattern = Pattern.compile(SAFE_CHARS_FOR_SIGNING_PATTERN);

        // The order of these fields fixes the layout of the signing string, so reordering, adding
        // or removing one changes the output for every license. version is boxed to Integer here
        // and goes through the Integer branch.
        final Object[] headerFields = new Object[] {
            version,
            id,
            hwId,
            name,
            companyName,
            organizationId,
            crmOrganizationId,
            description,
            generated,
            expiration,
            serialNumber,
            iikoUserPasswordHash, // может быть null
        };

        final List<String> dataForSigning = new ArrayList<>();
        // Each header field becomes one comma-separated token, with null written as (null).
        Arrays.stream(headerFields).forEach(f -> dataForSigning.add(formatObjectForSigning(f, safeCharsPattern)));

        // Copying into TreeMaps sorts modules and then restrictions by id whatever map type the
        // inner maps are, so equal data always gives the same string. For module 5, restriction 2
        // and threshold 10 the token is (5:2:10).
        for (Map.Entry<Integer, Map<Integer, Restriction>> module : new TreeMap<>(restrictionsByModule).entrySet()) {
            for (Map.Entry<Integer, Restriction> restriction : new TreeMap<>(module.getValue()).entrySet()) {
                final Object threshold = restriction.getValue().getThreshold();
                dataForSigning.add(String.format("(%d:%d:%s)", module.getKey(), restriction.getKey(), formatObjectForSigning(threshold, safeCharsPattern)));
            }
        }

        // An empty restriction tree leaves just the twelve header tokens.
        return String.join(",", dataForSigning);
    }

    @NotNull
    private String formatObjectForSigning(@Nullable Object obj, @NotNull Pattern safeCharsPattern) {
        // Tokens by type: null becomes (null), strings are kept or Base64-wrapped, Integer, Guid
        // and Date have fixed text forms, and anything else throws.
        if (obj == null) {
            return "(null)";
        } else if (obj instanceof String) {
            // Strings made only of letters, digits, minus and underscore, including the empty
            // string, are kept; any other, such as "a b", becomes its UTF-8 bytes in Base64 inside
            // braces.
            String result = safeCharsPattern.matcher((String) obj).matches() ? (String) obj : String.format("{%s}", Base64Encoder.bytesToBase64String(((String) obj).getBytes(StandardCharsets.UTF_8)));
            return result;
        } else if (obj instanceof Integer) {
            String result = String.valueOf(obj);
            return result;
        } else if (obj instanceof Guid) {
            String result = ((Guid) obj).format();
            return result;
        } else if (obj instanceof Date) {
            // %tF writes year-month-day only, so two dates on the same day give the same token
            // whatever their time.
            String result = String.format("%tF", ((Date) obj));
            return result;
        } else if (obj instanceof ConnectionsAndExpirations) {
            // Each entry becomes (count:from:to) with its parts formatted recursively, and the
            // list is wrapped in brackets: a count of 2 with no bounds gives [(2:(null):(null))],
            // and an empty list gives [].
            String result = ((ConnectionsAndExpirations) obj).getList().stream()
                                                            .map(caeRestriction -> String.format("(%s:%s:%s)",
                                                                    formatObjectForSigning(caeRestriction.getConnectionsCount(), safeCharsPattern),
                                                                    formatObjectForSigning(caeRestriction.getFrom(), safeCharsPattern),
                                                                    formatObjectForSigning(caeRestriction.getTo(), safeCharsPattern))
                                                            )
                                                            .collect(Collectors.joining(",", "[", "]"));
            return result;
        } else {
            // Any other threshold type, for example Long or Boolean, aborts the whole formatting
            // with a RestoException.
            throw RestoException.format("Unknown class in license data: %s of %s", obj.getClass(), obj);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        License license = (License) o;
        // Compares the same header fields that are signed, plus the restriction tree; module
        // names, signatures and certificates are ignored.
        return Objects.equals(version, license.version) &&
            Objects.equals(id, license.id) &&
            Objects.equals(hwId, license.hwId) &&
            Objects.equals(name, license.name) &&
            Objects.equals(companyName, license.companyName) &&
            Objects.equals(organizationId, license.organizationId) &&
            Objects.equals(crmOrganizationId, license.crmOrganizationId) &&
            Objects.equals(description, license.description) &&
            Objects.equals(generated, license.generated) &&
            Objects.equals(expiration, license.expiration) &&
            Objects.equals(serialNumber, license.serialNumber) &&
            Objects.equals(iikoUserPasswordHash, license.iikoUserPasswordHash) &&
            Objects.equals(restrictionsByModule, license.restrictionsByModule);
    }

    @Override
    public int hashCode() {
        // Computed once; nothing in this class clears the cache afterward.
        if (hashCode == null) {
            recalculateHash();
        }

        return hashCode;
    }

    private void recalculateHash() {
        // The restriction tree enters through its string form, so the hash depends on
        // Restriction.toString and on inner-map iteration order. A result of 0 is turned into 1
        // just below, so this never returns 0.
        hashCode = Objects.hash(version, id, hwId, name, companyName, organizationId, crmOrganizationId, description, generated, expiration, serialNumber, iikoUserPasswordHash, restrictionsByModule.toString().hashCode());
        // 0 заменяется на 1
        hashCode = (hashCode != 0) ? hashCode : 1;
    }

    @Override
    public String toString() {

        final String keyValueFormat = "%s: %s\r\n";
        final StringBuilder sb = new StringBuilder();

        // The header line says (signed) only when the signatures list has entries; every line ends
        // in CRLF.
        sb.append(String.format("iikoLicense v%d%s\r\n", version, CollectionUtils.isEmpty(signatures) ? "" : " (signed)"));
        sb.append(String.format(keyValueFormat, "Company", companyName));
        sb.append(String.format(keyValueFormat, "HardwareId", hwId));
        sb.append(String.format(keyValueFormat, "OrganizationId", organizationId));
        sb.append(String.format(keyValueFormat, "CrmOrganizationId", crmOrganizationId));
        // A null serial number is shown as an offline license rather than as null.
        sb.append(String.format(keyValueFormat, "SerialNumber", serialNumber == null ? "null, it is offline license" : serialNumber));

        if (description != null)
            sb.append(String.format(keyValueFormat, "Description", description));

        sb.append(String.format(keyValueFormat, "Generated", generated == null ? "unknown" : String.format("%tF %<tT", generated)));
        sb.append(String.format(keyValueFormat, "Expiration", expiration == null ? "unknown" : String.format("%tF %<tT", expiration)));

        if (signatures != null || certificates != null) {
            sb.append(String.format(keyValueFormat, "Signed", String.format("%d signature(s) and %d certificate(s)",
                    signatures == null ? 0 : signatures.size(),
                    certificates == null ? 0 : certificates.size())));
        }

        // One padded line per module in id order: the module and its id in 32 columns, the quoted
        // name in 44, then the sorted restrictions. A module with no name entry shows 'null'.
        for (Map.Entry<Integer, Map<Integer, Restriction>> module : new TreeMap<>(restrictionsByModule).entrySet()) {
            final String moduleName = moduleNames.get(module.getKey());
            sb.append(String.format("%-32s %-44s %s", String.format("%s(%d)", ModuleId.fromValue(module.getKey()), module.getKey()), "'" + moduleName + "'", new TreeMap<>(module.getValue())));
            sb.append("\r\n");
        }

        return sb.toString();
    }
}
