/*
 * Exposes a work-schedule type through the XML API as a read-only view of the ScheduleType entity.
 * Its Mapper supports only the entity-to-DTO direction, copying identity, texts, start time,
 * length, tariff and overtime flag. createPrimary and copyBackward throw, so this DTO cannot be
 * turned into or written back into an entity.
 */
package resto.api.v1.employees.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.back.employees.ScheduleType;

@XmlRootElement(name = "scheduleType")
@XmlAccessorType(XmlAccessType.NONE)
public class EmployeeScheduleType
{
	/**
	 * With access type NONE, only annotated fields like this one are serialized.
	 */
	@XmlElement(required = true)
	private UUID id;
	@XmlElement(required = true)
	private String code;
	@XmlElement(required = true)
	private String name;
	/**
	 * Holds the text produced by the entity start time's format(), not a time object.
	 */
	@XmlElement(required = true)
	private String startTime;
	/**
	 * Primitive, so it is 0 when the element is absent.
	 */
	@XmlElement(required = true)
	private int lengthMinutes;
	@XmlElement
	private BigDecimal tariff;
	@XmlElement
	private String comment;
	@XmlElement
	private boolean overtime;


	public static class Mapper extends AbstractObjectsMapper<ScheduleType, EmployeeScheduleType>
	{

		@NotNull
		@Override
		public ScheduleType createPrimary()
		{
			// Building an entity from this DTO is not supported, so any mapping path that needs a
			// new ScheduleType fails here.
			throw new UnsupportedOperationException();
		}

		@NotNull
		@Override
		public EmployeeScheduleType createSecondary()
		{
			return new EmployeeScheduleType();
		}

		@Override
		public void copyForward(@NotNull ScheduleType src, @NotNull EmployeeScheduleType dest)
		{
			dest.setId(src.getId().toUUID());
			// The code comes from the entity's local notation, not from a field named code.
			dest.setCode(src.getNotationLocal());
			dest.setName(src.getName());
			dest.setComment(src.getComment());
			dest.setStartTime(src.getStart().format());
			dest.setLengthMinutes(src.getLengthInMinutes());
			dest.setOvertime(src.isOvertime());
			dest.setTariff(src.getTariff());
		}

		@Override
		public void copyBackward(@NotNull EmployeeScheduleType src, @NotNull ScheduleType dest)
		{
			// Write-back is rejected, which keeps ScheduleType unchanged by this API.
			throw new UnsupportedOperationException();
		}
	}

	public UUID getId()
	{
		return id;
	}

	public void setId(UUID id)
	{
		this.id = id;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public int getLengthMinutes()
	{
		return lengthMinutes;
	}

	public void setLengthMinutes(int lengthMinutes)
	{
		this.lengthMinutes = lengthMinutes;
	}

	public BigDecimal getTariff()
	{
		return tariff;
	}

	public void setTariff(BigDecimal tariff)
	{
		this.tariff = tariff;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public boolean isOvertime()
	{
		return overtime;
	}

	public void setOvertime(boolean overtime)
	{
		this.overtime = overtime;
	}
}
