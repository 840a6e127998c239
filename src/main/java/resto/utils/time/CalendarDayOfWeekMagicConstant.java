/*
 * Marks an int that holds a java.util.Calendar day-of-week constant (SUNDAY = 1 .. SATURDAY = 7),
 * for the IDE's value checks.
 */
package resto.utils.time;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Calendar;

import org.intellij.lang.annotations.MagicConstant;

@MagicConstant(intValues = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
        Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY})
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.LOCAL_VARIABLE})
@Documented
public @interface CalendarDayOfWeekMagicConstant {
}
