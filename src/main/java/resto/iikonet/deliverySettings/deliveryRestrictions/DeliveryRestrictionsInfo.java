/*
 * Gathers one set of delivery settings: a map URL, default durations, a default minimum sum and
 * from/to interval, several useSame flags, and lists of restriction items and delivery zones. The
 * constructor copies both incoming collections into lists this object owns, so later changes to
 * the caller's collections don't reach it. The getters return those internal lists directly, so
 * callers can still change their contents. Scalar fields are final and returned exactly as stored.
 */
package resto.iikonet.deliverySettings.deliveryRestrictions;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeliveryRestrictionsInfo {

	@Nullable
	private final String deliveryRegionsMapUrl;
	private final long defaultDeliveryDurationInMinutes;
    private final long defaultSelfServiceDurationInMinutes;
	/**
	 * The flags are stored as given; nothing in this class weighs them against the defaults or the
	 * per-item values.
	 */
	private final boolean useSameDeliveryDuration;
	private final boolean useSameMinSum;
	@Nullable
	private final BigDecimal defaultMinSum;
	private final boolean useSameWorkTimeInterval;
	@Nullable
	private final Integer defaultFrom;
	@Nullable
	private final Integer defaultTo;
	private final boolean useSameRestrictionsOnAllWeek;
	@NotNull
	private final List<DeliveryRestrictionItemInfo> restrictions = Lists.newArrayList();
	@NotNull
	private final List<DeliveryZoneInfo> deliveryZones = Lists.newArrayList();

	public DeliveryRestrictionsInfo(@Nullable String deliveryRegionsMapUrl, long defaultDeliveryDurationInMinutes, long defaultSelfServiceDurationInMinutes, boolean useSameDeliveryDuration,
			boolean useSameMinSum, @Nullable BigDecimal defaultMinSum, boolean useSameWorkTimeInterval, @Nullable Integer defaultFrom,
			@Nullable Integer defaultTo, boolean useSameRestrictionsOnAllWeek, @NotNull Collection<DeliveryRestrictionItemInfo> restrictions,
			@NotNull Collection<DeliveryZoneInfo> deliveryZones) {
		this.deliveryRegionsMapUrl = deliveryRegionsMapUrl;
		this.defaultDeliveryDurationInMinutes = defaultDeliveryDurationInMinutes;
        this.defaultSelfServiceDurationInMinutes = defaultSelfServiceDurationInMinutes;
		this.useSameDeliveryDuration = useSameDeliveryDuration;
		this.useSameMinSum = useSameMinSum;
		this.defaultMinSum = defaultMinSum;
		this.useSameWorkTimeInterval = useSameWorkTimeInterval;
		this.defaultFrom = defaultFrom;
		this.defaultTo = defaultTo;
		this.useSameRestrictionsOnAllWeek = useSameRestrictionsOnAllWeek;
		// addAll copies the element references, not the items, and a null collection argument
		// would throw NullPointerException here.
		this.restrictions.addAll(restrictions);
		this.deliveryZones.addAll(deliveryZones);
	}

	@Nullable
	public String getDeliveryRegionsMapUrl() {
		return deliveryRegionsMapUrl;
	}

	public long getDefaultDeliveryDurationInMinutes() {
		return defaultDeliveryDurationInMinutes;
	}

	public boolean isUseSameDeliveryDuration() {
		return useSameDeliveryDuration;
	}

	public boolean isUseSameMinSum() {
		return useSameMinSum;
	}

	@Nullable
	public BigDecimal getDefaultMinSum() {
		return defaultMinSum;
	}

	public boolean isUseSameWorkTimeInterval() {
		return useSameWorkTimeInterval;
	}

	@Nullable
	public Integer getDefaultFrom() {
		return defaultFrom;
	}

	@Nullable
	public Integer getDefaultTo() {
		return defaultTo;
	}

	public boolean isUseSameRestrictionsOnAllWeek() {
		return useSameRestrictionsOnAllWeek;
	}

	@NotNull
	public List<DeliveryRestrictionItemInfo> getRestrictions() {
		// Returns the live internal list, so adding or removing through it changes this object.
		return restrictions;
	}

	@NotNull
	public List<DeliveryZoneInfo> getDeliveryZones() {
		return deliveryZones;
	}

    /**
     * Unlike the other scalar getters, this one is declared after the list getters, but it still
     * just returns the stored value.
     */
    public long getDefaultSelfServiceDurationInMinutes() {
        return defaultSelfServiceDurationInMinutes;
    }
}
