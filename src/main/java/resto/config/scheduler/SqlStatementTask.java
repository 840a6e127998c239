/*
 * Persisted cron task, stored under the discriminator SQLStatement, that runs one stored SQL text
 * each time its schedule fires. run passes the text unchanged to DBUtil.execute on the JDBC
 * connection of the Hibernate session inside HibernateSession.exec (opened through the executor's
 * execUnsafe, since the job runs the task inside the executor), and getDescription puts the
 * same text into a localized message.
 */
package resto.config.scheduler;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue(value = "SQLStatement")
public class SqlStatementTask extends CronScheduledTask {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sqlExpression;

    protected SqlStatementTask() {

    }

    public SqlStatementTask(@org.jetbrains.annotations.NotNull String cronExpression, @org.jetbrains.annotations.NotNull String sqlExpression) {
        super(cronExpression);
        this.sqlExpression = sqlExpression;
    }

    @org.jetbrains.annotations.NotNull
    public String getSqlExpression() {
        return sqlExpression;
    }

    public void setSqlExpression(@org.jetbrains.annotations.NotNull String sqlExpression) {
        // Setter changes are bracketed by updating and update; the constructor assigns without
        // them.
        updating();
        this.sqlExpression = sqlExpression;
        update();
    }

    @Override
    public void run() {
        // No result of the statement is read back here.
        // The job runs the task inside the executor, where a Hibernate session may only be opened unchecked.
        RestoServiceLocator.get(RestoExecutor.class).execUnsafe(() ->
                HibernateSession.exec(() -> DBUtil.execute(HibernateSession.getJDBCConnection(), sqlExpression)));
    }

    @Override
    public String getDescription() {
        return LocalizationUtil.getMessage(RestoServerResources.ScheduleTask_SQLStatement, new Object[]{sqlExpression});
    }
}
