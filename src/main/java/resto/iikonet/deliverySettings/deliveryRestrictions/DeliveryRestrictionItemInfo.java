/*
 * Holds one delivery restriction entry as an immutable value: the constructor stores all nine
 * arguments in final fields, and each getter returns its field unchanged, with no validation,
 * defaulting or derived values. Instances are gathered into the restrictions list of
 * DeliveryRestrictionsInfo.
 */
package resto.iikonet.deliverySettings.deliveryRestrictions;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeliveryRestrictionItemInfo {

	@Nullable
	private final BigDecimal minSum;
	@Nullable
	private final UUID deliveryTerminalId;
	@NotNull
	private final String crmId;
	@Nullable
	private final String zone;
	/**
	 * The int and long fields are primitives, so unlike the nullable fields they always hold a
	 * number, which is zero if the caller passes zero.
	 */
	private final int weekMap;
	@Nullable
	private final Integer from;
	@Nullable
	private final Integer to;
	private final int priority;
	private final long deliveryDurationInMinutes;

	/**
	 * Arguments are stored as given; nothing in this constructor rejects a null crmId or checks
	 * that from and to are ordered.
	 */
	public DeliveryRestrictionItemInfo(@Nullable BigDecimal minSum, @Nullable UUID deliveryTerminalId, @NotNull String crmId, @Nullable String zone, int weekMap, @Nullable Integer from, @Nullable Integer to,
			int priority, long deliveryDurationInMinutes) {
		this.minSum = minSum;
		this.deliveryTerminalId = deliveryTerminalId;
		this.crmId = crmId;
		this.zone = zone;
		this.weekMap = weekMap;
		this.from = from;
		this.to = to;
		this.priority = priority;
		this.deliveryDurationInMinutes = deliveryDurationInMinutes;
	}

	@Nullable
	public BigDecimal getMinSum() {
		return minSum;
	}

	@Nullable
	public UUID getDeliveryTerminalId() {
		return deliveryTerminalId;
	}

	@NotNull
	public String getCrmId() {
		return crmId;
	}

	@Nullable
	public String getZone() {
		return zone;
	}

	public int getWeekMap() {
		return weekMap;
	}

	@Nullable
	public Integer getFrom() {
		return from;
	}

	@Nullable
	public Integer getTo() {
		return to;
	}

	public int getPriority() {
		return priority;
	}

	public long getDeliveryDurationInMinutes() {
		return deliveryDurationInMinutes;
	}
}
