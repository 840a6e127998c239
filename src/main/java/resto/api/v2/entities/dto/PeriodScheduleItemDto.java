/*
 * One period of a period schedule as JSON: begin and end time of day and the days of the week it
 * is active on. Jackson reads and writes the fields directly.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.time.LocalTime;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.utils.time.PeriodScheduleItem;
import resto.utils.time.WeekDays;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PeriodScheduleItemDto
{
   private LocalTime begin;
   private LocalTime end;
   private Set<WeekDays> daysOfWeek;

   protected PeriodScheduleItemDto()
   {
   }

   public PeriodScheduleItemDto(@NotNull PeriodScheduleItem item)
   {
      this.begin = item.getBegin();
      this.end = item.getEnd();
      this.daysOfWeek = item.getDaysOfWeek();
   }
}
