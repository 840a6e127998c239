/*
 * Lists the locales the application supports, each with language and country codes, a culture
 * name, a native display name, a Russian name and three enablement flags. A static initializer
 * collects every constant's Locale into an ordered supported set and a fixed subset into a
 * detectable set; both are read-only afterwards. Static helpers test whether a Locale counts as
 * Russian and whether its case conversion treats the Latin alphabet as English does, caching the
 * second answer per locale.
 */
package resto.localization;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum RestoLocale implements LocalizableName {
    RU_RU("ru", "RU", "Русский", "Русский", true, true, true),
    EN_US("en", "US", "English (US)", "Английский", true, true, true),
    EN_GB("en", "GB", "English (UK)", "Английский", true, true, true),
    DE_DE("de", "DE", "Deutsch", "Немецкий", true, true, true),
    UK_UA("uk", "UA", "Українська", "Украинский", true, true, true),
    VI_VN("vi", "VN", "Ti\u00ea\u0301ng Vi\u00ea\u0323t", "Вьетнамский", true, true, true),
    CS_CZ("cs", "CZ", "Čestina", "Чешский", true, true, true),
    PL_PL("pl", "PL", "Polski", "Польский", true, true, true),
    FR_FR("fr", "FR", "Français", "Французский", true, true, true),
    HY_AM("hy", "AM", "Հայերեն", "Армянский", true, true, true),
    KA_GE("ka", "GE", "ქართული", "Грузинский", true, true, true),
    RO_RO("ro", "RO", "Română", "Румынский", true, true, true),
    LV_LV("lv", "LV", "Latviešu", "Латышский", true, true, true),
    LT_LT("lt", "LT", "Lietuvių", "Литовский", true, true, true),
    KK_KZ("kk", "KZ", "Қазақ", "Казахский", true, true, true),
    /**
     * This constant and SR_LATN_RS use the eight-argument constructor so the culture name carries
     * a script part ("az-Latn-AZ"), while the Locale is still built only from "az" and "AZ".
     */
    AZ_LATN_AZ("az-Latn-AZ", "az", "AZ", "Azərbaycan dili", "Азербайджанский", true, true, true),
    BG_BG("bg", "BG", "Български", "Болгарский", true, true, true),
    ID_ID("id", "ID", "Bahasa Indonesia", "Индонезийский", true, true, true),
    AR_AE("ar", "AE", "العربية", "Арабский", true, true, true),
    ZH_CN("zh", "CN", "中文", "Китайский", true, true, true),
    MN_MN("mn", "MN", "Монгол", "Монгольский", true, true, true),
    IT_IT("it", "IT", "Italiano", "Итальянский", true, true, true),
    NL_NL("nl", "NL", "Dutch", "Голландский", true, true, true),
    TR_TR("tr", "TR", "Türkçe", "Турецкий", true, true, true),
    ES_ES("es", "ES", "Espanol (Espana)", "Испанский", true, true, true),
    PT_PT("pt", "PT", "Português", "Португальский", true, true, true),
    SK_SK("sk", "SK", "Slovák", "Словацкий", true, true, true),
    ET_EE("et", "EE", "Eesti", "Эстонский", true, true, true),
    SR_LATN_RS("sr-Latn-RS", "sr", "RS", "Srpski", "Сербский", true, true, true)
    ;

    private static final @NotNull
    Set<Locale> SUPPORTED_LOCALES;

    private static final @NotNull
    Set<Locale> DETECTABLE_LOCALES;

    /**
     * Memo for isCaseConversionEnglishCompatible, keyed by Locale; the concurrent map lets callers
     * on different threads share it through computeIfAbsent.
     */
    private static final @NotNull Map<Locale, Boolean> IS_CASE_CONVERSION_ENGLISH_COMPATIBLE = new ConcurrentHashMap<>();

    static {
        // LinkedHashSet keeps enum declaration order; constants with the same language and country
        // would collapse into one entry, though EN_US and EN_GB stay distinct.
        Set<Locale> locales = new LinkedHashSet<>();
        for (RestoLocale l : RestoLocale.values()) {
            locales.add(l.getLocale());
        }
        SUPPORTED_LOCALES = Collections.unmodifiableSet(locales);

        // The detectable set is a hand-picked subset in this order, independent of the enabled
        // flags, which are all true anyway.
        Set<Locale> detectableLocales = new LinkedHashSet<>();
        detectableLocales.add(RU_RU.getLocale());
        detectableLocales.add(EN_US.getLocale());
        detectableLocales.add(CS_CZ.getLocale());
        detectableLocales.add(DE_DE.getLocale());
        detectableLocales.add(FR_FR.getLocale());
        detectableLocales.add(HY_AM.getLocale());
        detectableLocales.add(KA_GE.getLocale());
        detectableLocales.add(UK_UA.getLocale());
        detectableLocales.add(VI_VN.getLocale());
        DETECTABLE_LOCALES = Collections.unmodifiableSet(detectableLocales);
    }

    public static Set<Locale> getSupportedLocales() {
        return SUPPORTED_LOCALES;
    }

    public static Set<Locale> getDetectableLocales() {
        return DETECTABLE_LOCALES;
    }

    /**
     * The language must be "ru" and the country either empty or "RU": ru gives true, ru_RU gives
     * true, ru_UA gives false.
     */
    public static boolean isRussian(@NotNull Locale locale) {
        return RU_RU.getLanguage().equals(locale.getLanguage()) &&
                (StringUtils.isEmpty(locale.getCountry()) || RU_RU.getCountry().equals(locale.getCountry()));
    }

    /**
     * Compares uppercasing, lowercasing and both round trips of the Latin alphabet under the
     * locale against the English results. For Turkish, uppercasing "i" yields a dotted capital I,
     * so the first check fails and the result is false. Each locale is computed once, then served
     * from the cache.
     */
    public static boolean isCaseConversionEnglishCompatible(@NotNull Locale locale) {
        return IS_CASE_CONVERSION_ENGLISH_COMPATIBLE.computeIfAbsent(locale, k -> {
            String engLower = "abcdefghijklmnopqrstuvwxyz";
            String engUpper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            return engUpper.equals(engLower.toUpperCase(locale)) &&
                    engLower.equals(engLower.toUpperCase(locale).toLowerCase(locale)) &&
                    engLower.equals(engUpper.toLowerCase(locale)) &&
                    engUpper.equals(engUpper.toLowerCase(locale).toUpperCase(locale));
        });
    }

    /**
     * Локаль вида {@code en_US}.
     */
    @Transient
    @NotNull
    private final Locale locale;
    /**
     * Строка вида {@code en-US}.
     */
    @NotNull
    private final String cultureName;
    /**
     * Язык, пример: {@code en}.
     */
    @NotNull
    private final String language;
    /**
     * Страна, пример: {@code US}.
     */
    @NotNull
    private final String country;

    /**
     * Native display name of the language, for example "Deutsch".
     */
    @NotNull
    private final String name;
    /**
     * Russian name of the language, as every constant supplies it.
     */
    @NotNull
    private final String comment;

    /**
     * Per-area enablement flags; every constant above passes true for all three.
     */
    private final boolean enabledInFront;
    private final boolean enabledInOffice;
    private final boolean enabledInServer;

    RestoLocale(@NotNull String language,
                @NotNull String country,
                @NotNull String name,
                @NotNull String comment,
                boolean enabledInFront,
                boolean enabledInOffice,
                boolean enabledInServer) {
        // Derives the culture name by joining with a hyphen, so "en" and "US" give "en-US".
        this(language + '-' + country, language, country, name, comment, enabledInFront, enabledInOffice, enabledInServer);
    }

    RestoLocale(@NotNull String cultureName,
                @NotNull String language,
                @NotNull String country,
                @NotNull String name,
                @NotNull String comment,
                boolean enabledInFront,
                boolean enabledInOffice,
                boolean enabledInServer) {
        // Built from language and country alone, so a script part in the culture name never
        // reaches the Locale.
        this.locale = new Locale(language, country);
        this.cultureName = cultureName;
        this.language = language;
        this.country = country;
        this.name = name;
        this.comment = comment;
        this.enabledInFront = enabledInFront;
        this.enabledInOffice = enabledInOffice;
        this.enabledInServer = enabledInServer;
    }

    @NotNull
    public Locale getLocale() {
        return locale;
    }

    @NotNull
    public String getCultureName() {
        return cultureName;
    }

    @NotNull
    public String getLanguage() {
        return language;
    }

    @NotNull
    public String getCountry() {
        return country;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getComment() {
        return comment;
    }

    public boolean isEnabledInFront() {
        return enabledInFront;
    }

    public boolean isEnabledInOffice() {
        return enabledInOffice;
    }

    public boolean isEnabledInServer() {
        return enabledInServer;
    }

}
