/*
 * Lists the upgrade readiness states of a terminal, each with a localized display name, and checks
 * that every constant name fits the column used to store it.
 */
package resto.front.upgrade.report;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;

/**
 * Статус обновления терминала
 */
@DataClassEntityField
public enum TerminalUpgradeStatus implements LocalizableName, EnumeratedAsString {
    /**
     * Обновление запрещено
     */
    NOT_READY,

    /**
     * Возможно обновление в режиме "под наблюдением"
     */
    READY_FOR_MANUAL,

    /**
     * Возможно автоматическое обновление
     */
    READY_FOR_AUTO,

    /**
     * Заблокировано для автоматического обновления
     */
    LOCKED_FOR_AUTO;

    /**
     * Matches the column length in TerminalUpgradeState; the longest name, READY_FOR_MANUAL, has
     * 16 characters.
     */
    public static final int MAX_LENGTH = 20;

    TerminalUpgradeStatus() {
        // Runs for each constant as the enum initializes, so a name over 20 characters makes the
        // whole enum unusable.
        if (name().length() > MAX_LENGTH) {
            throw RestoException.format("Name too long: %d", name().length());
        }
    }

    @NotNull
    public String getEnumName() {
        return LocalizationUtil.getEnumName(this);
    }

}
