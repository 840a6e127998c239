/*
 * In-memory throttling counters for notifications, one entry per checker id and severity, holding
 * the count recorded that day and the time of the last one. NotificationListener calls
 * checkConstraints before firing jobs and calls update afterwards. Both limits come from the
 * NotificationConfiguration passed in, and a key with no entry or no date always passes.
 */
package resto.watchdog.notification;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;

/**
 * статистика отправкb сообщений по конкретным системам
 */
class NotificationStatistics {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	private static final NotificationStatistics INSTANCE = new NotificationStatistics();

	/**
	 * Так как статистика должна очищаться при перезапуске - она лежит в памяти.
	 * Слева - событие, справа - количество сообщений по нему и дата последнего сообщения
	 */
	private final ConcurrentMap<CheckResult.CheckerIdAndSeverity, Pair<Integer, Date>> statistics = new ConcurrentHashMap<>();

	private NotificationStatistics() {
	}

	public static NotificationStatistics getInstance() {
		return INSTANCE;
	}

	public boolean checkConstraints(NotificationConfiguration messagesConfig, CheckResult checkResult) {
		// Both checks see the same snapshot of the entry and the same current time, and the
		// per-day cap is tested first.
		Date curDate = new Date();
		CheckResult.CheckerIdAndSeverity key = checkResult.getKey();
		Pair<Integer, Date> keyStatistics = statistics.get(key);
		return checkMaximumPerDay(messagesConfig, keyStatistics, key, curDate)
				&& checkMinimumPeriod(messagesConfig, keyStatistics, key, curDate);
	}

	static boolean checkMinimumPeriod(NotificationConfiguration messagesConfig,
									  Pair<Integer, Date> keyStatistics,
									  CheckResult.CheckerIdAndSeverity key,
									  Date curDate) {
		// записи по такому сообщению уже были
		if (keyStatistics == null || keyStatistics.getSecond() == null) {
			return true;
		}
		Long minimumPeriod = messagesConfig.getMinimumPeriod().get(key.getSeverity());
		// настройка не указана
		if (minimumPeriod == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Minimum period for severity " + key.getSeverity() + " not specified");
			}
			return true;
		}
		// The comparison is strict: with a 60000 ms period and a last entry at 12:00:00, a result
		// at 12:01:00 is held back and one at 12:01:01 passes.
		return curDate.getTime() - keyStatistics.getSecond().getTime() > minimumPeriod;
	}

	static boolean checkMaximumPerDay(NotificationConfiguration messagesConfig,
									  Pair<Integer, Date> keyStatistics,
									  CheckResult.CheckerIdAndSeverity key,
									  Date curDate) {
		// записи по такому сообщению уже были
		if (keyStatistics == null || keyStatistics.getSecond() == null) {
			return true;
		}
		Integer maxExecutionsPerDay = messagesConfig.getMaximumNotificationsPerDay().get(key.getSeverity());
		// настройка не указана
		if (maxExecutionsPerDay == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Maximum number of executions per day for severity " + key.getSeverity() + " is not specified");
			}
			return true;
		}
		// Example: a cap of 3 and an entry with count 3 from the same day gives 3 > 3, which is
		// false; once getDaysBetween reports a different day, the count reads as 0 and the result
		// passes.
		return maxExecutionsPerDay > getFixedExecutionsCount(keyStatistics, curDate);
	}

	private static int getFixedExecutionsCount(Pair<Integer, Date> keyStatistics, Date curDate) {
		// записи по такому сообщению уже были
		if (keyStatistics == null || keyStatistics.getFirst() == null || keyStatistics.getSecond() == null) {
			return 0;
		}
		// если последнее событие и текущее произошли в одинаковый день - вернем количество из статистики, иначе - 0
		return DateUtils.getDaysBetween(keyStatistics.getSecond(), curDate) == 0
				? keyStatistics.getFirst()
				: 0;
	}

	public void update(CheckResult checkResult) {
		Date curDate = new Date();
		CheckResult.CheckerIdAndSeverity key = checkResult.getKey();
		// The new count builds on the old one only within the same day, so the first update on a
		// new day stores 1; the date is replaced every time.
		statistics.put(key, Pair.create(
				getFixedExecutionsCount(statistics.get(key), curDate) + 1,
				curDate
		));
	}

	/**
	 * Empties every counter, so every key passes both checks again.
	 */
	void clear() {
		statistics.clear();
	}

}
