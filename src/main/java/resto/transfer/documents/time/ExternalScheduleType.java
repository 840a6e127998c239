/*
 * Turns a ScheduleType into an exported description of a work shift by copying its name, local id,
 * length and unpaid minutes. The end time is not stored at the source; it is computed as the start
 * time plus the shift length.
 */
package resto.transfer.documents.time;

import com.google.common.base.Preconditions;

import javax.validation.constraints.NotNull;

import resto.back.employees.ScheduleType;
import resto.db.DataClass;
import resto.utils.DayTime;

/**
 * Обобщенные настройки расписания сотрудника. Информация о нем
 * передается в табеле.
 * 
 */
@DataClass
public class ExternalScheduleType {
    /** Код настроек расписания (локальный идентификатор) */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String code;
    /** Название графика; может отсутствовать */
    private String name;
    /** Продолжительность рабочей смены в минутах; */
    private int lengthMinutes;
    /** Время начала работы */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DayTime start;
    /** Время окончания работы */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DayTime end;
    /** Неоплачиваемое время в минутах */
    private int nonPaidMinutes;

    /** Используется для реконструирования экземпляра класса. */
    protected ExternalScheduleType() {}

    /**
     * Возвращает класс с описанием внешних данных расписания работы
     * по настройкам расписания.
     *
     * @param scheduleType настройки расписания
     * @return класс с описанием внешней информации о расписании
     */
    public static ExternalScheduleType toExternal(@org.jetbrains.annotations.NotNull ScheduleType scheduleType) {
        // The start is required because the end is derived from it; a null start fails here before
        // any field is set.
        DayTime scheduleStart = scheduleType.getStart();
        Preconditions.checkNotNull(scheduleStart);
        ExternalScheduleType extType = new ExternalScheduleType();
        extType.name = scheduleType.getName();
        // The local id is turned into text, so the code is unique only where the local ids are.
        extType.code = String.valueOf(scheduleType.getLocalId());
        extType.lengthMinutes = scheduleType.getLengthInMinutes();
        extType.start = scheduleStart;
        // For example, a 09:00 start with a length of 480 gives an end of 09:00 plus 480 minutes,
        // that is 17:00.
        extType.end = scheduleStart.addMinutes(extType.lengthMinutes);
        // Copied as an int; it is exported next to the shift length and is not subtracted from it.
        extType.nonPaidMinutes = scheduleType.getNonPaidMinutes();
        return extType;
    }
}
