/*
 * How a cheque report groups sessions into rows: one row per session, per day or per month. Each
 * value names and types the detalization column, turns a closed session into a row key and may
 * adjust the finished report.
 */
package resto.back.reports.cheque_report;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DateFormatSettings;
import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;
import resto.utils.ColumnType;
import resto.utils.DateUtils;

@DataClassEntityField
public enum ChequeReportDetalizationType implements LocalizableName {
    SESSION("По кассовым сменам", "session_date", ColumnType.DATETIME) {
        @Override
        public RowInfo getRowInfo(@NotNull CloseSessionEvent event, @Nullable DateFormatSettings dateSettings) {
            return new SessionRowInfo(event);
        }

        @Override
        public void setupReport(@NotNull ChequeReport report) {
            // Only session rows fill the cash register and session number columns.
            report.getColumnCashRegisterNumber().setDisplayable(true);
            report.getColumnSessionNumber().setDisplayable(true);
        }
    },
    DAY("По дням", "date", ColumnType.DATE_WITH_DAY) {
        @Override
        public RowInfo getRowInfo(@NotNull CloseSessionEvent event, @Nullable DateFormatSettings dateSettings) {
            return new PeriodRowInfo(DateUtils.toStartOfTheDay(event.getDate()));
        }
    },
    MONTH("По месяцам", "month", ColumnType.MONTH) {
        @Override
        public RowInfo getRowInfo(@NotNull CloseSessionEvent event, @Nullable DateFormatSettings dateSettings) {
            Date date = event.getDate();
            // The corporation may start its months on a day other than the first.
            return new PeriodRowInfo(dateSettings != null ? dateSettings.getStartOfMonth(date) : DateUtils.toStartOfTheMonth(date));
        }
    };

    @NotNull
    private final String columnCode;
    @NotNull
    private final ColumnType columnType;

    ChequeReportDetalizationType(@NotNull String name, @NotNull String columnCode, @NotNull ColumnType columnType) {
        this.columnCode = columnCode;
        this.columnType = columnType;
    }

    /**
     * Localized header of the detalization column.
     */
    public String getColumnName() {
        return LocalizationUtil.getMessage("ChequeReport_" + columnCode);
    }

    @NotNull
    public ColumnType getColumnType() {
        return columnType;
    }

    /**
     * The key of the report row the session adds into.
     */
    public abstract RowInfo getRowInfo(@NotNull CloseSessionEvent event, @Nullable DateFormatSettings dateSettings);

    /**
     * Adjusts the report once its rows are built; does nothing by default.
     */
    public void setupReport(@NotNull ChequeReport report) {
    }
}
