/*
 * Data class for a server-wide upgrade report. It holds the overall status, the server time, the
 * terminal counts and one item per terminal. The protected no-argument constructor is for the data
 * framework, and the four-argument constructor is for building a report. The setters replace
 * fields without any checks.
 */
package resto.front.upgrade.report;

import com.google.common.base.MoreObjects;

import java.time.LocalDateTime;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class ServerUpgradeReport {

	/**
	 * Each field carries two NotNull annotations, one from javax.validation and one from
	 * JetBrains.
	 */
	private @NotNull @org.jetbrains.annotations.NotNull ServerUpgradeStatus status;
	private @NotNull @org.jetbrains.annotations.NotNull LocalDateTime serverTime;
	private @NotNull @org.jetbrains.annotations.NotNull TerminalCountsInfo totalCount;
	private @NotNull @org.jetbrains.annotations.NotNull List<ServerUpgradeReportItem> terminals;

	/**
	 * Leaves every field null, so the non-null rule holds only once the fields have been filled.
	 */
	@ConstructorWithoutArgs
	protected ServerUpgradeReport() {}

	public ServerUpgradeReport(@org.jetbrains.annotations.NotNull ServerUpgradeStatus status,
							   @org.jetbrains.annotations.NotNull LocalDateTime serverTime,
							   @org.jetbrains.annotations.NotNull TerminalCountsInfo totalCount,
							   @org.jetbrains.annotations.NotNull List<ServerUpgradeReportItem> terminals) {
		this.status = status;
		this.serverTime = serverTime;
		this.totalCount = totalCount;
		// The list is stored by reference, not copied, so later changes made by the caller show up
		// in the report.
		this.terminals = terminals;
	}

	public @org.jetbrains.annotations.NotNull ServerUpgradeStatus getStatus() {
		return status;
	}

	public void setStatus(@org.jetbrains.annotations.NotNull ServerUpgradeStatus status) {
		this.status = status;
	}

	public @org.jetbrains.annotations.NotNull LocalDateTime getServerTime() {
		return serverTime;
	}

	public void setServerTime(@org.jetbrains.annotations.NotNull LocalDateTime serverTime) {
		this.serverTime = serverTime;
	}

	public @org.jetbrains.annotations.NotNull TerminalCountsInfo getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(@org.jetbrains.annotations.NotNull TerminalCountsInfo totalCount) {
		this.totalCount = totalCount;
	}

	public @org.jetbrains.annotations.NotNull List<ServerUpgradeReportItem> getTerminals() {
		return terminals;
	}

	public void setTerminals(@org.jetbrains.annotations.NotNull List<ServerUpgradeReportItem> terminals) {
		this.terminals = terminals;
	}

	@Override
	public String toString() {
		// Through CollectionsUtil.tryGetSize, the terminals entry shows only the list size and not
		// each item.
		return MoreObjects.toStringHelper(this)
							.add("status", status)
							.add("serverTime", serverTime)
							.add("totalCount", totalCount)
							.add("terminals", CollectionsUtil.tryGetSize(terminals))
							.toString();
	}
}
