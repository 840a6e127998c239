/*
 * One row of the upgrade report for one terminal. It holds the terminal, its active and online
 * flags, its exchange state and, when one exists, its upgrade state. All fields are final and are
 * set only by a constructor.
 */
package resto.front.upgrade.report;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.Terminal;

@DataClass
public class ServerUpgradeReportItem {

	private final @NotNull Terminal terminal;
	private final boolean active;
	private final boolean online;
	private final @NotNull TerminalExchangeState exchangeState;
	/**
	 * Nullable because a terminal may have no stored upgrade state.
	 */
	private final @Nullable TerminalUpgradeState upgradeState;

	/**
	 * Assigns null and false so that every final field is set. The fields marked NotNull are null
	 * in an instance built this way.
	 */
	@ConstructorWithoutArgs
	protected ServerUpgradeReportItem() {
		terminal = null;
		active = false;
		online = false;
		exchangeState = null;
		upgradeState = null;
	}

	public ServerUpgradeReportItem(@NotNull Terminal terminal,
								   boolean active,
								   boolean online,
								   @NotNull TerminalExchangeState exchangeState,
								   @Nullable TerminalUpgradeState upgradeState) {
		this.terminal = terminal;
		this.active = active;
		this.online = online;
		this.exchangeState = exchangeState;
		this.upgradeState = upgradeState;
	}

	public @NotNull Terminal getTerminal() {
		return terminal;
	}

	public boolean isOnline() {
		return online;
	}

	public @NotNull TerminalExchangeState getExchangeState() {
		return exchangeState;
	}

	public @Nullable TerminalUpgradeState getUpgradeState() {
		return upgradeState;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
							.add("terminal", terminal)
							.add("active", active)
							.add("online", online)
							.add("exchangeState", exchangeState)
							.add("upgradeState", upgradeState)
							.toString();
	}
}
