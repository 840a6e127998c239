/*
 * Declares entity manager helpers that run a task with a session and context, derive a period
 * start date from a period length and check a connection's last shrink date.
 */
package resto.db;

import java.sql.Connection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Some utility entity manager methods run in async mode
 *
 */
public interface AsyncEntityManagerUtil {
    void callNowWithSessionAndContext(Runnable callable, boolean readonly);

    Date calcPeriodStartDate(int periodLength);

    Integer definePeriodLength();

    void checkLastDbShrinkDate(@NotNull Connection connection, @NotNull Date periodStartDate);
}
