/*
 * Defines items that are valid over a dateFrom–dateTo span. It exposes accessor functions and
 * query properties for indexing and searching, plus a static date check tied to the
 * db-strict-validation-of-timetables setting.
 */
package resto.back.timetable;

import com.google.common.base.Function;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.WithOperationInfo;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

public interface TimeTableItem extends WithOperationInfo, Validatable {
    /**
     * Guava function views of the getters, for code that takes a key extractor rather than a
     * method reference.
     */
    Function<TimeTableItem, Date> FUNCTION_DATE_FROM = TimeTableItem::getDateFrom;

    /**
     * Property handle for the "dateTo" field, used to build comparisons on it.
     */
    ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    Function<TimeTableItem, Date> FUNCTION_DATE_TO = TimeTableItem::getDateTo;

    /**
     * Id of the entity behind the item; items that are not entities have none.
     */
    @Nullable
    default Guid getId() {
        return null;
    }

    Date getDateFrom();

    void setDateFrom(@NotNull Date dateFrom);

    Date getDateTo();

    void setDateTo(@NotNull Date dateTo);

    void extendDateTo(@NotNull Date dateTo);

    /**
     * @return максимальный лимит для dateTo, установленный самим элементом.
     */
    @NotNull
    Date getDateToLimit();

    DateInterval getDateInterval();

    /**
     * Стандартная валидация дат успешна, если: <br/>
     * 1. <code>dateFrom</code> не равен <code>dateTo</code> <br/>
     * при включенной настройке <code>db-strict-validation-of-timetables</code>
     *
     * @param item - элемент расписания, валидируемый по датам
     * @param info - в этот объект при неуспешной валидации добавится ошибка
     */
    static void validateDates(@NotNull TimeTableItem item, @NotNull ValidationInfo info) {
        // An error is added only when both conditions hold. Equal dates pass when the option is
        // off, and differing dates always pass. The option is read again on every call.
        if(DateUtils.areEqual(item.getDateFrom(), item.getDateTo())
            && RestoServiceLocator.get(RestoProperties.class).isDbStrictValidationOfTimeTables()) {
            info.error(
                    String.format("Field dateFrom is equal to dateTo (%s) while the db-strict-validation-of-timetables option is enabled",
                            DateUtils.format(DateUtils.DATETIME_FORMAT_WITH_SECONDS, item.getDateTo())));
        }
    }

    /**
     * TreeMenuChangeDocument keeps its start date in DATE_INCOMING, so queries on that class use
     * that property. Every other class gets a new "dateFrom" property on each call.
     */
    static ComparableProperty<Date> getDateFromProperty(Class<? extends TimeTableItem> timeTableItemClass) {
        if (TreeMenuChangeDocument.class.equals(timeTableItemClass)) {
            return TreeMenuChangeDocument.DATE_INCOMING;
        } else {
            return new ComparableProperty<>("dateFrom");
        }
    }
}
