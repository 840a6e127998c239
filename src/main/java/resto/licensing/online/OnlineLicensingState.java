/*
 * Holds the persisted state of the online licensing client: the chosen hardware ID, the licence
 * expiry, and the dates of the last check, the last successful check and the next scheduled check.
 * computeNextCheckDate is the only method that changes several fields at once. A caller reports
 * whether a check succeeded, and the method stamps the check dates and schedules the next one. The
 * random generator and the chosen service URL are transient and never stored. Date setters store
 * copies made by DateUtils.copyDate, while getters return the stored instance itself.
 */
package resto.licensing.online;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.Random;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.DateUtils;
import resto.utils.RandomUtils;

/**
 * Состояние клиента онлайн-лицензирования.
 */
@DataClass
public class OnlineLicensingState
{
	/** Время между повторными проверками лицензии. */
	public static final long DAILY_CHECKING_INTERVAL_MSEC = 3600000L;

	/**
	 * Seeded once per instance from RandomUtils.NON_BLOCKING_SECURE_RANDOM so that separate
	 * instances pick different check times; setRandom can replace it.
	 */
	@Transient
	@NotNull
	private transient Random random = new Random(RandomUtils.NON_BLOCKING_SECURE_RANDOM.nextLong());
	@Transient
	@Nullable
	private transient String chosenServiceUrl;
	@DefaultNull
	@Nullable
	private String chosenHardwareId;
	@DefaultNull
	@Nullable
	private Date expirationDate;
	@DefaultNull
	@Nullable
	private Date lastSuccessfulCheckDate;
	@DefaultNull
	@Nullable
	private Date lastCheckDate;
	@DefaultNull
	@Nullable
	private Date nextCheckDate;

	/**
	 * Задает дату на следующую проверку лицензии.
	 * <p>
	 * В случае успешной проверки следующая проверка назначается на следующие
	 * сутки в случайное время дня, чтобы проверки в установках ресто,
	 * стартующих в одно и то же время, не совпадали, а равномернее
	 * распределялись.
	 * <p>
	 * В случае неудачной проверки перепроверка назначается через час.
	 */
	public void computeNextCheckDate(boolean lastCheckWasSuccessful)
	{
		// A single now is used for every date written below, so after a success lastCheckDate and
		// lastSuccessfulCheckDate hold the same instant and the same Date object.
		Date now = new Date();
		LocalDate today = DateUtils.toLocalDate(now);

		if (lastCheckWasSuccessful)
			lastSuccessfulCheckDate = now;
		lastCheckDate = now;

		if (lastCheckWasSuccessful) {
			// Example: a success at 14:30 on day D schedules the next check on D+1 at a random
			// second of that day, so the gap ranges from 9.5 hours (D+1 00:00) to roughly 33.5
			// hours.
			nextCheckDate = DateUtils.toDate(
					today.plusDays(1),
					LocalTime.ofSecondOfDay(Math.abs(random.nextLong(DateUtils.SECONDS_PER_DAY)))
			);
		} else {
			// A failed check retries exactly one hour after now (3600000 ms) and leaves
			// lastSuccessfulCheckDate as it was.
			nextCheckDate = new Date(now.getTime() + DAILY_CHECKING_INTERVAL_MSEC);
		}
	}

	public OnlineLicensingState() {}

	/**
	 * Lets a caller substitute a seeded generator so the random next-check time becomes
	 * reproducible.
	 */
	public void setRandom(@NotNull Random random)
	{
		this.random = random;
	}

	/** URL онлайн-сервиса лицензирования. */
	@Nullable
	public String getChosenServiceUrl()
	{
		return chosenServiceUrl;
	}

	public void setChosenServiceUrl(@Nullable String chosenServiceUrl)
	{
		this.chosenServiceUrl = chosenServiceUrl;
	}

	/** ID оборудования. */
	@Nullable
	public String getChosenHardwareId()
	{
		return chosenHardwareId;
	}

	public void setChosenHardwareId(@Nullable String chosenHardwareId)
	{
		this.chosenHardwareId = chosenHardwareId;
	}

	/** Время окончания действия лицензии. */
	@Nullable
	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(@Nullable Date expirationDate)
	{
		this.expirationDate = DateUtils.copyDate(expirationDate);
	}

	/** Дата/время последней успешной проверки лицензии. */
	@Nullable
	public Date getLastSuccessfulCheckDate()
	{
		return lastSuccessfulCheckDate;
	}

	public void setLastSuccessfulCheckDate(@Nullable Date lastSuccessfulCheckDate)
	{
		this.lastSuccessfulCheckDate = DateUtils.copyDate(lastSuccessfulCheckDate);
	}

	/** Дата/время последней проверки лицензии. */
	@Nullable
	public Date getLastCheckDate()
	{
		return lastCheckDate;
	}

	public void setLastCheckDate(@Nullable Date lastCheckDate)
	{
		this.lastCheckDate = DateUtils.copyDate(lastCheckDate);
	}

	/** Дата/время следующей проверки лицензии. */
	@Nullable
	public Date getNextCheckDate()
	{
		return nextCheckDate;
	}

	public void setNextCheckDate(@Nullable Date nextCheckDate)
	{
		this.nextCheckDate = DateUtils.copyDate(nextCheckDate);
	}

	@Override
	public String toString()
	{
		// Each date is printed as date and time: %<tT reuses the argument of the preceding %tF,
		// and a null date prints as "null" in both places.
		return String.format(
				"OnlineLicensingState[hwId: %s, success: %tF %<tT, check: %tF %<tT, next: %tF %<tT]",
				chosenHardwareId,
				lastSuccessfulCheckDate,
				lastCheckDate,
				nextCheckDate
			);
	}

}
