/*
 * Exposes a named period schedule and its periods as JSON, built from either a DiscountPeriod or a
 * PeriodScheduleInfo. Both sources fill id and name and convert each period into a
 * PeriodScheduleItemDto, keeping the source order. Fields left null are dropped from the output.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.front.order.discount.DiscountPeriod;
import resto.utils.time.PeriodScheduleInfo;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PeriodScheduleDto
{
   private UUID id;
   private String name;
   @Nullable
   private Boolean deleted;
   private List<PeriodScheduleItemDto> periods;

   /**
    * No-argument constructor for deserialization, which fills the fields directly.
    */
   protected PeriodScheduleDto()
   {
   }

   public PeriodScheduleDto(DiscountPeriod period)
   {
      this.id = period.getId().toUUID();
      this.name = period.getName();
      this.deleted = period.isDeleted();
      this.periods = period.getPeriods().stream().map(PeriodScheduleItemDto::new).collect(Collectors.toList());
   }

   /**
    * Leaves deleted null, so schedules built from PeriodScheduleInfo serialize without a deleted
    * key, while DiscountPeriod-based ones always carry true or false.
    */
   public PeriodScheduleDto(PeriodScheduleInfo period)
   {
      this.id = period.getId().toUUID();
      this.name = period.getName();
      this.periods = period.getPeriods().stream().map(PeriodScheduleItemDto::new).collect(Collectors.toList());
   }

   public UUID getId()
   {
      return id;
   }

   public void setId(UUID id)
   {
      this.id = id;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   @Nullable
   public Boolean isDeleted()
   {
      return deleted;
   }
   public void setDeleted(@Nullable Boolean deleted)
   {
      this.deleted = deleted;
   }

   public List<PeriodScheduleItemDto> getPeriods()
   {
      return periods;
   }

   public void setPeriods(List<PeriodScheduleItemDto> periods)
   {
      this.periods = periods;
   }
}
