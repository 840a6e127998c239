/*
 * Wraps one WatchDogChecker, keeps its latest CheckResult, and gives that result to each user at
 * most once per notify interval. performCheck runs the checker and stores the outcome through
 * setLastResult, and getNextResultForUser reads it for each user. The send times in userNotifyDate
 * belong only to the current result: any change of result empties them, so a new problem reaches
 * every user at once.
 */
package resto.watchdog;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.front.User;

public class WatchDogMessageProcessor {

	protected final WatchDogChecker checker;

	private CheckResult lastResult;
	/**
	 * Last time each user was given the current result; it is guarded by this object's monitor,
	 * like lastResult.
	 */
	private final Map<User, Date> userNotifyDate = Maps.newHashMap();

	private int notifyIntervalSeconds;

	public WatchDogMessageProcessor(WatchDogChecker checker) {
		this(checker, RestoServiceLocator.get(RestoProperties.class).getWatchdogNotifyIntervalSec());
	}

	public WatchDogMessageProcessor(WatchDogChecker checker, int notifyIntervalSeconds) {
		this.checker = checker;
		this.notifyIntervalSeconds = notifyIntervalSeconds;
	}

	public synchronized int getNotifyIntervalSeconds() {
		return notifyIntervalSeconds;
	}

	public synchronized void setNotifyIntervalSeconds(int notifyIntervalSeconds) {
		this.notifyIntervalSeconds = notifyIntervalSeconds;
	}

	@NotNull
	public CheckResult performCheck() {
		// The checker runs outside the lock and only storing the result is synchronized; a null
		// from the checker counts as success.
		CheckResult checkResult = this.checker.performCheck();
		if (checkResult == null) {
			checkResult = CheckResult.SUCCESS;
		}
		checkResult.setCheckerId(this.checker.getId());
		setLastResult(checkResult);
		return checkResult;
	}

	public synchronized void setLastResult(CheckResult newResult) {
		if (!Objects.equal(lastResult, newResult)) {
			userNotifyDate.clear();
			lastResult = newResult;
		}
	}

	@NotNull
	public synchronized CheckResult getNextResultForUser(User user, Date currentDate) {
		final CheckResult checkResult = getLastResult();
		// Before any check has run, SUCCESS is returned and no date is recorded for the user.
		if (checkResult == null)
			return CheckResult.SUCCESS;

		final Date notifyDate = userNotifyDate.get(user);
		if (notifyDate != null) {
			// Example: with a 60-second interval and a last notice at 10:00:00, a call at 10:00:30
			// gives 30000 < 60000 and returns SUCCESS, while a call at 10:01:00 gives 60000,
			// returns the result and moves the user's date forward.
			if (currentDate.getTime() - notifyDate.getTime() < TimeUnit.SECONDS.toMillis(notifyIntervalSeconds)) {
				return CheckResult.SUCCESS;
			}
		}
		userNotifyDate.put(user, currentDate);
		return checkResult;
	}

	public synchronized CheckResult getLastResult() {
		return lastResult;
	}

	public String getCheckerId() {
		return checker.getId();
	}

	public boolean canRunWhileStarting() {
		return checker.canRunWhileStarting();
	}

	@Override
	public String toString() {
		return String.format("Checker: %s (id=%s), last result: %s", checker, checker == null ? "" : checker.getId(),
				getLastResult());
	}

}
