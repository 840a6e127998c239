/*
 * Lists the database failure codes the application reports. Each constant's name serves as both
 * its error code and the key for its localized resource id. Only INTERNAL_ERROR is placed in a
 * different error group from the others.
 */
package resto.db.maintenance;

import org.jetbrains.annotations.NotNull;

import resto.ErrorCode;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.enums.LocalizableName;

public enum DatabaseErrorCode implements LocalizableName, ErrorCode, LocalizedMessages {

    DB_NO_CONNECTION ("Нет связи с БД"),
    DB_PROCESS_LOST("На стороне БД отсутствует процесс запроса"),
    DB_STATEMENT_TIMEOUT("Время выполнения запроса превысило допустимое значение. Запрос прерван"),
    DB_DEADLOCK_OCCURRED("БД занята"),
    @Deprecated
    DB_IO_ERROR("Ошибка ввода/вывода при работе с базой данных"),
    DB_SCHEMA_ERROR("Схема базы данных не соответствует ожидаемой"),
    DB_INVALID_DATA("Не удалось сохранить или получить из базы часть данных"),
    DB_LOG_IS_FULL("Переполнение лога транзакций базы данных"),
    DB_SUSPECT("База данных повреждена"),
    DB_ERROR("Неизвестная ошибка работы с БД"),
    INTERNAL_ERROR("Внутренняя ошибка");

    /**
     * The description argument is discarded, so editing a constant's text changes nothing at
     * runtime; shown text comes from the resource id.
     */
    private DatabaseErrorCode(String dummyDescription) { }

    @NotNull
    public String getErrorCode() {
        return name();
    }

    @NotNull
    public ErrorGroup getErrorGroup() {
        // Every code except INTERNAL_ERROR, including DB_ERROR and DB_SCHEMA_ERROR, reports the
        // CONNECT group.
        return this == INTERNAL_ERROR ? ErrorGroup.ERROR : ErrorGroup.CONNECT;
    }

    @NotNull
    public String getResId() {
        return LocalizationUtil.getEnumNameResId(this);
    }

}
