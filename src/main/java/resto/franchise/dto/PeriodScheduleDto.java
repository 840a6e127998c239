/*
 * Maps a DiscountPeriod to the periodSchedule XML element. It holds the schedule's name and one
 * PeriodScheduleItemDto per period inside a periods wrapper, after ReplicationEntityDto copies the
 * shared replication fields.
 */
package resto.franchise.dto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.front.order.discount.DiscountPeriod;

@XmlRootElement(name = "periodSchedule")
@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodScheduleDto extends ReplicationEntityDto {

    @NotNull
    private String name;

    @XmlElementWrapper(name = "periods")
    @XmlElement(name = "period")
    @NotNull
    private final List<PeriodScheduleItemDto> periods = Lists.newArrayList();

    /**
     * Only JAXB uses this constructor; name is null and the list empty until unmarshalling fills
     * them.
     */
    private PeriodScheduleDto() {
        this.name = null;
    }

    public PeriodScheduleDto(@NotNull DiscountPeriod periodSchedule) {
        super(periodSchedule);
        this.name = periodSchedule.getName();
        // Stream mapping keeps the source order, and the final list is appended to rather than
        // reassigned.
        this.periods.addAll(periodSchedule.getPeriods().stream().map(PeriodScheduleItemDto::new).collect(Collectors.toList()));
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<PeriodScheduleItemDto> getPeriods() {
        return periods;
    }
}
