/*
 * Catalogues the field rules for exchanged data. Each constant bundles a minimum length, a maximum
 * length and a regular expression, which callers read together to check a value. The values are
 * fixed in the enum constructor and exposed only through getters, so the enum has no checking
 * logic of its own. How the bounds and pattern are applied, and whether null passes, is decided by
 * the code that reads them.
 */
package resto.external.egais.model;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Ограничения полей согласно предоставляемой документации.
 */
@DataClass
public enum EgaisConstraints {

    /*
     * Далее следуют общие ограничения для полей.
     * NL = nullable
     * NN = non-null
     */

    /**
     * Строки, NL, не более 2000 символов, произвольные (разрешены PDF417).
     */
    ANY_STRING_2000(0, 2000, ".*"),

    /**
     * Строки, NL, не более 255 символов, произвольные (разрешены PDF417).
     */
    ANY_STRING_255(0, 255, ".*"),

    /**
     * Строки, NL, не более 64 символов, произвольные (разрешены PDF417).
     */
    ANY_STRING_64(0, 64, ".*"),

    /**
     * Строки, NL, не более 50 символов, произвольные (разрешены PDF417).
     */
    ANY_STRING_50(0, 50, ".*"),

    /**
     * Строки, NL, ограничений на длину почти нет, произвольные (разрешены PDF417).
     */
    ANY_STRING_UNLIMITED(0, Integer.MAX_VALUE, ".*"),

    /**
     * Строки, NL, трёхзначные цифровые коды стран.
     */
    COUNTRY(3, 3, "[0-9][0-9][0-9]"),

    /**
     * Строки, только цифры, не более 50 символов, NN.
     */
    FSRAR_ID(0, 50, "[0-9]+"),

    /**
     * Строки, только цифры, длина 10 или 12 знаков.
     */
    INN(10, 12, "(\\d{10}|\\d{12})"),

    /**
     * Строки, только цифры, {@code NN}, длина ИНН 10 знаков.
     */
    INN10(10, 10, "[0-9]{10}"),

    /**
     * Строки, только цифры, {@code NN}, длина ИНН 12 знаков.
     */
    INN12(12, 12, "[0-9]{12}"),

    /**
     * Строки, только цифры, {@code NN}, длина КПП 9 знаков.
     */
    KPP(9, 9, "[0-9]{9}"),

    /**
     * Строка от 1 до 5 символов, не может начинаться или заканчиваться пробелами.
     */
    NOT_EMPTY_STRING_5(1, 5, "\\S+(.*\\S+)*"),

    /**
     * Строка от 1 до 50 символов, не может начинаться или заканчиваться пробелами.
     */
    NOT_EMPTY_STRING_50(1, 50, "\\S+(.*\\S+)*"),

    /**
     * Строка от 1 до 64 символов, не может начинаться или заканчиваться пробелами.
     * Для длинной проверки см. {@link EgaisConstraints#NOT_EMPTY_STRING_UNLIMITED}.
     */
    NOT_EMPTY_STRING_64(1, 64, "\\S+(.*\\S+)*"),

    /**
     * Строка с одним или более символом, не может начинаться или заканчиваться пробелами.
     * Для короткой проверки см. {@link EgaisConstraints#NOT_EMPTY_STRING_64}.
     */
    NOT_EMPTY_STRING_UNLIMITED(1, Integer.MAX_VALUE, "\\S(?:.*\\S)?"),

    /**
     * Строка PDF417, только латинские буквы и цифры, не более 255 символов.
     */
    PDF417_STRING(0, 255, "[A-Za-z0-9]+"),

    /**
     * Номер региона.
     */
    REGION_CODE(2, 2, "[0-9][0-9]");

    /**
     * Equals the 64-character maximum used by ANY_STRING_64 and NOT_EMPTY_STRING_64.
     */
    public static final int MAX_CODE_LENGTH = 64;

    private final int minLength;
    /**
     * Integer.MAX_VALUE in the UNLIMITED constants works as no practical length cap.
     */
    private final int maxLength;

    /**
     * Has no anchors; matched against a whole value, \S+(.*\S+)* accepts "A B" (A, then " B") but
     * rejects " A" and "A ". For INN the bounds 10 to 12 admit an 11-digit value, and only the
     * alternation (\d{10}|\d{12}) turns it away.
     */
    @RegExp
    @NotNull
    private final String pattern;

    EgaisConstraints(final int minLength, final int maxLength,
                     @RegExp @NotNull final String pattern) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.pattern = pattern;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @RegExp
    @NotNull
    public String getPattern() {
        return pattern;
    }
}
