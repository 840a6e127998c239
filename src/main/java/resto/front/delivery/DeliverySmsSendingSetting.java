/*
 * Holds one immutable per-event SMS setting: whether to send and which template text to use, both
 * fixed at construction.
 */
package resto.front.delivery;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class DeliverySmsSendingSetting {
	private final boolean sendSms;
	@NotNull
	private final String template;

	/**
	 * The protected no-argument form sets sendSms to false and leaves template null.
	 */
	protected DeliverySmsSendingSetting() {
		this.sendSms = false;
		this.template = null;
	}

	public DeliverySmsSendingSetting(boolean sendSms, @NotNull String template) {
		this.sendSms = sendSms;
		this.template = template;
	}
}
