/*
 * Builds flat export rows for an employee time sheet from internal accounting-day summaries,
 * attendance entries and schedule items. Each public static factory picks a journal type, passes
 * dates and the user to one of two private constructors, and then sets the optional fields
 * (attendance mark, schedule settings, unpaid minutes) directly on the new instance. The interval
 * constructor derives the length from a start and end pair. The length constructor takes a day
 * total that is already computed and leaves start, end and comment unset. The employee is stored
 * only as the code and name read from the User.
 */
package resto.transfer.documents.time;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.EmployeesService;
import resto.back.employees.ScheduleType;
import resto.back.employees.reports.AttendanceInfoForDay;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.transfer.documents.ExternalDocumentItem;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Запись внешнего табеля сотрудника: учетное, фактическое, подтвержденное
 * рабочее время или запланированное расписание работы.
 * 
 */
@SuppressWarnings("NullableProblems")
@DataClass
public class ExternalEmployeeTimeSheetItem extends ExternalDocumentItem {
    /** Дата регистрации журналируемого события */
    @NotNull
    private DateInfo registered;
    /** Учетный день, к которому относится данное рабочее время */
    @NotNull
    private DateInfo accountingDate;
    /** Код сотрудника, к которому относится данное рабочее время */
    @NotNull
    private String employeeCode;
    /** Имя сотрудника, к которому относится данное рабочее время */
    @NotNull
    private String employeeName;
    /** Тип записи журнала, к которому относится данное рабочее время */
    @NotNull
    private ExternalTimeJournalType type;
    /** дата начала рабочего времени; */
    @NotNull
    private Date startDate;
    /**
     * Дата окончания рабочего времени; может быть {@code null}, если время не
     * состоит из пары начала-конца,
     */
    private Date endDate;
    /**
     * Продолжительность рабочего времени в минутах; если время задано парой
     * начала и окончания, вычисляется по ней
     */
    private Integer lengthMinules;
    /** Комментарий к событию */
    private String comment;
    /**
     * Для учетного или подтвержденного времени содержит один из специальных
     * отметчиков (отпуск, больничный, и т.п.); не заполняется при отсутствии отметчика
     */
    @DefaultNull
    private ExternalAttendanceType attendanceType;
    /** Настройки расписания работы, если событие - запланированное расписание работы */
    @DefaultNull
    private ExternalScheduleType scheduleType;
    /** Количество неоплачиваемых минут по расписанию */
    @DefaultNull
    private Integer nonPaidMinutes;

    /** Используется для реконструирования класса из БД. */
    @ConstructorWithoutArgs
    protected ExternalEmployeeTimeSheetItem() {
        // установка в null иммутабельных полей, которые не могут
        // быть проставлены сконтруированным экземпляром
        this.registered = null;
        this.accountingDate = null;
        this.employeeCode = null;
        this.employeeName = null;
        this.type = null;
        this.startDate = null;
    }

    /**
     * Конструирование внешней записи табеля.
     *
     * @param registered      дата регистрации журналируемого события
     * @param accountingDate  учетный день, к которому относится запись
     * @param user            сотрудник, к которому относится запись табеля
     * @param type            тип события журнала
     * @param startDate       начало события (с учетом времени)
     * @param endDate         окончание события (с учетом времени)
     * @param comment         комментарий
     */
    private ExternalEmployeeTimeSheetItem(@NotNull DateInfo registered, @NotNull DateInfo accountingDate, @NotNull User user,
                                          @NotNull ExternalTimeJournalType type, @NotNull Date startDate, Date endDate, String comment)
    {
        // Both dates come from the caller unchanged; factories build them with DateInfo.of, so
        // they are calendar days of the source timestamps.
        this.registered = registered;
        this.accountingDate = accountingDate;
        // Code and name are read once here, so the row keeps the values the User had when it was
        // built.
        this.employeeCode = user.getCode();
        this.employeeName = user.getName();
        this.type = type;
        this.startDate = DateUtils.copyDate(startDate);
        this.endDate = DateUtils.copyDate(endDate);
        // The check uses the endDate argument, so an open interval keeps lengthMinules null rather
        // than zero.
        if(endDate != null) {
            // только в случае, когда интервал задан парой дат,
            // можно вычислить длительность интервала в минутах
            this.lengthMinules = (int) new DateInterval(startDate, endDate).getLengthMinutesForLocalTimes();
        }
        // The comment is stored as given and may be null.
        this.comment = comment;
    }

    /**
     * Конструирование внешней записи табеля. Конструктор используется чтобы
     * сконстуировать специальную строку табеля, в которой указано учетное
     * время для дня.
     *
     * @param registered    дата регистрации записи в журнале табеля
     * @param accountingDate    учетный день, к которому относится workTime
     * @param user          сотрудник, к которому относится запись
     * @param type          тип записи журнала
     * @param lengthMinules продолжительность интервала в минутах (по сути, это и
     *                      есть рабочее время для учетного дня)
     */
    private ExternalEmployeeTimeSheetItem(@NotNull DateInfo registered, @NotNull DateInfo accountingDate, @NotNull User user,
                                          @NotNull ExternalTimeJournalType type, Integer lengthMinules)
    {
        // Used only for accounting-sheet rows, where a whole day's total is exported without a
        // start or end; startDate, endDate and comment stay null.
        this.registered = registered;
        this.accountingDate = accountingDate;
        this.employeeCode = user.getCode();
        this.employeeName = user.getName();
        this.type = type;
        // The value comes from AttendanceInfoForDay.getTotalMinutes cast to int, so any fractional
        // or oversized value is narrowed by the cast.
        this.lengthMinules = lengthMinules;
    }

    /**
     * Создание экземпляра строки экспорта табеля для индекса
     * табеля.
     *
     * @param attendanceInfo   индекс табеля
     * @param user             сотрудник, для которого создается данная строка
     * @return строка экспорта
     */
    public static ExternalEmployeeTimeSheetItem toExternalAccountingSheetItem(@NotNull AttendanceInfoForDay attendanceInfo,
                                                                              User user)
    {
        // учетное время индексом табеля представлено в минутах
        ExternalEmployeeTimeSheetItem externalAccountingSheetItem = new ExternalEmployeeTimeSheetItem(
        		attendanceInfo.getDay(), attendanceInfo.getDay(),
                user, ExternalTimeJournalType.ACCOUNTING_SHEET,
                (int) attendanceInfo.getTotalMinutes());
        // The constructor call above passes the summary's day as both the registration date and
        // the accounting date.
        Set<AttendanceType> types = attendanceInfo.getAttendanceTypes();
        // An empty set leaves attendanceType null; with several types, the one the set's iterator
        // returns first is exported.
        if(types.iterator().hasNext()) {
            // набор типов из индекса посещаемости может содержать
            // более одного типа; берется первый
            externalAccountingSheetItem.attendanceType = ExternalAttendanceType.toExternal(types.iterator().next());
        }
        // The row has no scheduleType or nonPaidMinutes; those are filled only for schedule rows.
        return externalAccountingSheetItem;
    }

    /**
     * Конструирование записи табеля на основе служебной записи о фактическом
     * рабочем времени.
     *
     * @param entry служебная запись табеля
     */
    public static ExternalEmployeeTimeSheetItem toExternalActualAttedanceItem(EmployeeAttendanceEntry entry) {
        // Fails fast with NullPointerException before DateInfo.of is given a null dateFrom.
        Preconditions.checkNotNull(entry.getDateFrom());
        // Registration date comes from dateFrom, while the accounting day and the interval come
        // from the personal session start and end. A session with no end gives a row with null
        // endDate and null length.
        ExternalEmployeeTimeSheetItem externalActualAttedanceItem = new ExternalEmployeeTimeSheetItem(
                DateInfo.of(entry.getDateFrom()), getAccountingDate(entry.getPersonalSessionStart()),
                entry.getEmployee(), ExternalTimeJournalType.ACTUAL_ATTEDANCE, entry.getPersonalSessionStart(),
                entry.getPersonalSessionEnd(), entry.getComment());
        return externalActualAttedanceItem;
    }
    
    /**
     * Конструирование записи табеля на основе служебной записи о подтвержденном
     * рабочем времени.
     *
     * @param entry служебная запись табеля
     */
    public static ExternalEmployeeTimeSheetItem toExternalConfirmedAttedanceItem(EmployeeAttendanceEntry entry) {
        // Here dateFrom drives the registration date, the accounting day and the interval start
        // alike.
        Preconditions.checkNotNull(entry.getDateFrom());
        ExternalEmployeeTimeSheetItem externalConfirmedAttedanceItem = new ExternalEmployeeTimeSheetItem(
                DateInfo.of(entry.getDateFrom()), getAccountingDate(entry.getDateFrom()),
                entry.getEmployee(), ExternalTimeJournalType.CONFIRMED_ATTEDANCE, entry.getDateFrom(),
                entry.getDateTo(), entry.getComment());
        // An explicit type on the entry always wins over the default lookup below.
        AttendanceType attendanceType = entry.getAttendanceType();
        // The default can only be computed for a closed interval; an open entry with no explicit
        // type is exported without a mark.
        if (attendanceType == null && entry.getDateTo() != null) {
        	// Если тип посещения не установлен, то пробуем определить его автоматически
        	attendanceType = EmployeesService.getDefaultAttendanceTypeFor(entry.getDateFrom(), entry.getDateTo(), entry.getEmployee());
        }
        // The lookup may still return null, in which case the field keeps its @DefaultNull value.
        if (attendanceType != null) {
            externalConfirmedAttedanceItem.attendanceType = ExternalAttendanceType.toExternal(attendanceType);
        }
        return externalConfirmedAttedanceItem;
    }

    /**
     * Конструирование записи табеля на основе записи о расписании рабочего времени
     *
     * @param scheduleItem запись расписания сотрудника
     */
    public static ExternalEmployeeTimeSheetItem toExternalScheduleItem(EmployeeScheduleItem scheduleItem) {
        // Both checks run before any object is built, so a schedule item without a type or a start
        // date produces no row.
        ScheduleType itemScheduleType = scheduleItem.getScheduleType();
        Preconditions.checkNotNull(itemScheduleType);
        Preconditions.checkNotNull(scheduleItem.getDateFrom());
        // The schedule type's comment, not the item's, becomes the row comment.
        ExternalEmployeeTimeSheetItem externalScheduleItem = new ExternalEmployeeTimeSheetItem(
                DateInfo.of(scheduleItem.getDateFrom()), getAccountingDate(scheduleItem.getDateFrom()),
                scheduleItem.getEmployee(), ExternalTimeJournalType.SCHEDULE,
                scheduleItem.getDateFrom(), scheduleItem.getDateTo(), itemScheduleType.getComment());
        // Converts the settings into the exported form, where the end time is derived from start
        // plus length.
        externalScheduleItem.scheduleType = ExternalScheduleType.toExternal(itemScheduleType);
        // These unpaid minutes belong to the item and are kept apart from the nonPaidMinutes that
        // ExternalScheduleType copies from the ScheduleType.
        externalScheduleItem.nonPaidMinutes = scheduleItem.getNonPaidMinutes();
        return externalScheduleItem;
    }

    /**
     * Для переданного времени возвращает дату учетного периода, которая ему отвечает
     * @param date   дата, для которой определяется учетная дата
     * @return    учетная дата
     */
    private static DateInfo getAccountingDate(Date date) {
        // The accounting day is currently just the calendar day of the timestamp, so a shift that
        // crosses midnight is counted on its start day.
        return DateInfo.of(date);
    }

    // ============================ GETTERS ============================ //

    /** Дата учета; может отличаться от даты регистрации */
    @NotNull
    public DateInfo getAccountingDate() {
        // For accounting-sheet rows it always equals the registration date; the other factories
        // may set it to a different day.
        return accountingDate;
    }
}
