/*
 * One upgrade script this server's database has run: the script id, when it ran and in which
 * build. The list of them describes the server's data model to the cloud services.
 */
package resto.replication;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

public class ExecutedScriptDto {

    @NotNull
    private String executedScript;

    @Nullable
    private Date executionDate;

    @Nullable
    private String buildNumber;

    /**
     * Для десериализации.
     */
    protected ExecutedScriptDto() {
        executedScript = "";
    }

    public ExecutedScriptDto(@NotNull String executedScript, @Nullable Date executionDate, @Nullable String buildNumber) {
        this.executedScript = executedScript;
        this.executionDate = DateUtils.copyDate(executionDate);
        this.buildNumber = buildNumber;
    }

    @NotNull
    public String getExecutedScript() {
        return executedScript;
    }

    @Nullable
    public Date getExecutionDate() {
        return DateUtils.copyDate(executionDate);
    }

    @Nullable
    public String getBuildNumber() {
        return buildNumber;
    }
}
