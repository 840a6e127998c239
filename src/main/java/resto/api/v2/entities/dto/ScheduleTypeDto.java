/*
 * Converts schedule types between the domain ScheduleType and a flat JSON form, in both
 * directions. The constructor, reached through from, turns the start time into formatted text, the
 * role and default attendance type into their UUIDs, and the tariff type into its enum DTO. The
 * static to method reverses this: it chooses an id, parses the start text, resolves the referenced
 * entities from the cache, and builds the ScheduleType with its core values before applying the
 * setters. Field initialisers supply the values used when incoming JSON leaves keys out.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.helper.EntityResolverHelper;
import resto.back.employees.AttendanceType;
import resto.back.employees.ScheduleType;
import resto.db.Guid;
import resto.front.Role;
import resto.utils.DateUtils;
import resto.utils.DayTime;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class ScheduleTypeDto {
    public static ScheduleTypeDto from(@NotNull ScheduleType scheduleType) {
        return new ScheduleTypeDto(scheduleType);
    }

    /**
     * A true createNewId always gives a fresh id, even if the DTO has one. A false createNewId
     * reuses the DTO's id and falls back to a fresh one only when that id is absent.
     */
    public static ScheduleType to(
            @NotNull ScheduleTypeDto dto,
            boolean createNewId
    ) {
        // For example, createNewId false with a null id still goes to Guid.next(), so the result
        // always has an id.
        final Guid id =
                (!createNewId && dto.getId() != null)
                    ? Guid.fromUUID(dto.getId())
                    : Guid.next();

        final DayTime start;
        // Parsing uses the same TIME_FORMATTER the constructor formats with, so text produced here
        // parses back unchanged. A parse failure is rethrown as IllegalArgumentException carrying
        // the parser's message.
        try {
            start = DayTime.of(DateUtils.TIME_FORMATTER.parse(dto.getStart(), LocalTime::from));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Could not instantiate 'start': "+e.getMessage());
        }

        // A missing roleId leaves the role null. Otherwise the role is looked up in the entity
        // cache by its UUID.
        final Role role = (dto.getRoleId() == null)
                ? null
                : EntityResolverHelper.resolveCachedEntity(Role.class, dto.getRoleId());

        final AttendanceType defaultAttendanceType = (dto.getDefaultAttendanceTypeId() == null)
                ? null
                : EntityResolverHelper.resolveCachedEntity(AttendanceType.class, dto.getDefaultAttendanceTypeId());

        // The length is passed in minutes, matching the getLengthInMinutes value the constructor
        // stores in this field.
        final ScheduleType scheduleType = new ScheduleType(
                id,
                dto.getName(),
                dto.getNotation(),
                start,
                dto.getLength()
        );
        scheduleType.setNonPaidMinutes(dto.getNonPaidMinutes());
        scheduleType.setTariff(dto.getTariff());
        scheduleType.setTariffType(dto.getTariffType().getType());
        scheduleType.setPenaltyEnabled(dto.isPenaltyEnabled());
        scheduleType.setRole(role);
        scheduleType.setComment(dto.getComment());
        scheduleType.setDefaultAttendanceType(defaultAttendanceType);
        scheduleType.setOvertime(dto.isOvertime());

        return scheduleType;
    }

    private UUID id;
    private boolean deleted;
    private String name;
    private String notation;
    /**
     * Kept as text in TIME_FORMATTER's format, not as a time object.
     */
    private String start;
    private int length;
    /**
     * These defaults apply when deserialized JSON omits the key: no unpaid minutes, no tariff,
     * PER_HOUR, penalties on, no role and an empty comment.
     */
    private int nonPaidMinutes = 0;
    private BigDecimal tariff = null;
    @NotNull
    private ScheduleTariffTypeDto tariffType = ScheduleTariffTypeDto.PER_HOUR;
    private boolean penaltyEnabled = true;
    private UUID roleId = null;
    private String comment = "";
    private UUID defaultAttendanceTypeId;
    private boolean overtime;

    protected ScheduleTypeDto() {
    }

    public ScheduleTypeDto(@NotNull ScheduleType scheduleType)
    {
        this.id = scheduleType.getId().toUUID();
        this.deleted = scheduleType.isDeleted();
        this.name = scheduleType.getName();
        this.notation = scheduleType.getNotationLocal();
        // The DayTime start is converted to a LocalTime and written as text.
        this.start = DateUtils.TIME_FORMATTER.format(scheduleType.getStart().toLocalTime());
        this.length = scheduleType.getLengthInMinutes();
        this.nonPaidMinutes = scheduleType.getNonPaidMinutes();
        this.tariff = scheduleType.getTariff();
        // Throws DisplayableApiException if the stored tariff type is neither FIXED nor PER_HOUR.
        this.tariffType = ScheduleTariffTypeDto.valueOf(scheduleType.getTariffType());
        this.penaltyEnabled = scheduleType.isPenaltyEnabled();
        // A schedule without a role gets a null roleId, which to() maps back to no role.
        this.roleId = (scheduleType.getRole() == null)
                ? null
                : scheduleType.getRole().getId().toUUID();
        this.comment = scheduleType.getComment();
        this.defaultAttendanceTypeId = scheduleType.getDefaultAttendanceType() == null
                ? null
                : scheduleType.getDefaultAttendanceType().getId().toUUID();
        this.overtime = scheduleType.isOvertime();
    }

    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNotation()
    {
        return notation;
    }

    public void setNotation(String notation)
    {
        this.notation = notation;
    }

    public String getStart()
    {
        return start;
    }

    public void setStart(String start)
    {
        this.start = start;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public int getNonPaidMinutes()
    {
        return nonPaidMinutes;
    }

    public void setNonPaidMinutes(int nonPaidMinutes)
    {
        this.nonPaidMinutes = nonPaidMinutes;
    }

    public BigDecimal getTariff()
    {
        return tariff;
    }

    public void setTariff(BigDecimal tariff)
    {
        this.tariff = tariff;
    }

    @NotNull
    public ScheduleTariffTypeDto getTariffType()
    {
        return tariffType;
    }

    public void setTariffType(@NotNull ScheduleTariffTypeDto tariffType)
    {
        this.tariffType = tariffType;
    }

    public boolean isPenaltyEnabled()
    {
        return penaltyEnabled;
    }

    public void setPenaltyEnabled(boolean penaltyEnabled)
    {
        this.penaltyEnabled = penaltyEnabled;
    }

    public UUID getRoleId()
    {
        return roleId;
    }

    public void setRoleId(UUID roleId)
    {
        this.roleId = roleId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public UUID getDefaultAttendanceTypeId() {
        return defaultAttendanceTypeId;
    }

    public void setDefaultAttendanceTypeId(UUID defaultAttendanceTypeId) {
        this.defaultAttendanceTypeId = defaultAttendanceTypeId;
    }

    public boolean isOvertime() {
        return overtime;
    }

    public void setOvertime(boolean overtime) {
        this.overtime = overtime;
    }
}
