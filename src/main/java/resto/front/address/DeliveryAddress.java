/*
 * Embeddable delivery address with the same columns as Address, but without the main-address flag
 * and without not-null constraints, plus logic that renders the address as one localized line.
 * asString picks a free-form layout when line1 is present and otherwise a structured layout of
 * labelled street, house, building and other parts. A helper formats each part, dropping blank
 * values and appending the localized delimiter, and the trailing delimiter is stripped at the end.
 * A regional licence flag selects UAE-specific labels for street and house.
 */
package resto.front.address;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.front.reserve.Region;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;

@Embeddable
@Access(value = AccessType.FIELD)
public class DeliveryAddress {

	/**
     * Строка 1.
     */
	@Column(length = 500)
	protected String line1;
	
	/**
     * Строка 2.
     */
	@Column(length = 500)
	protected String line2;

    /** Номер дома */
	@Column(length = 500)
	protected String house;
	
	/** Корпус */
	@Column
    protected String building;
	
	/** Номер квартиры */
	@Column
    protected String flat;
	
	/** Номер подъезда */
	@Column
    protected String entrance;

    /** Номер этажа */
    @Column
    protected String floor;

    /** Домофон */
    @Column
    protected String doorphone;

    /**
     * Дополнительные данные.
     */
    @Column(length = 500)
    protected String additionalInfo;

    /** Улица */
    @ManyToOne
    protected Street street;

    /** Зона ресторана */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Region region;

    /**
     * Идентификатор адреса во внешней базе.
     */
    @Column
    @Nullable
    private String externalCartographyId;

    /**
     * Индекс адреса.
     */
    @Column
    @DefaultNull
    private String index;

    /**
     * Заголовок автоподсказки
     */
    @Column(length = 2000)
    @Nullable
    protected String hintTitle;

    /**
     * Подзаголовок автоподсказки
     */
    @Column(length = 2000)
    @Nullable
    protected String hintSubtitle;

    /**
     * Расстояние до адреса
     */
    @Column
    @Nullable
    protected Integer distance;

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}
	
	public String getLine2() {
		return line2;
	}

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public String getFlat() {
		return flat;
	}

	public void setFlat(String flat) {
		this.flat = flat;
	}

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getEntrance() {
		return entrance;
	}

	public void setEntrance(String entrance) {
		this.entrance = entrance;
	}

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoorphone() {
		return doorphone;
	}

	public void setDoorphone(String doorphone) {
		this.doorphone = doorphone;
	}

	public Street getStreet() {
		return street;
	}

	public void setStreet(Street street) {
		this.street = street;
	}

	public Region getRegion() {
        return region;
    }

    public void setRegion(@Nullable Region region) {
        this.region = region;
    }

    @Nullable
    public String getExternalCartographyId() {
        return externalCartographyId;
    }

    public void setExternalCartographyId(@Nullable String externalCartographyId) {
        this.externalCartographyId = externalCartographyId;
    }

    @Nullable
    public String getHintTitle() {
        return hintTitle;
    }

    public void setHintTitle(@Nullable String hintTitle) {
        this.hintTitle = hintTitle;
    }

    @Nullable
    public String getHintSubtitle() {
        return hintSubtitle;
    }

    public void setHintSubtitle(@Nullable String hintSubtitle) {
        this.hintSubtitle = hintSubtitle;
    }

    @Nullable
    public Integer getDistance() {
        return distance;
    }

    public void setDistance(@Nullable Integer distance) {
        this.distance = distance;
    }

    /**
     * Hashes only twelve fields, while equals also compares hintTitle, hintSubtitle and distance;
     * the contract still holds because objects equal under equals always agree on these twelve.
     * Index is in neither, so addresses that differ only by index are equal.
     */
    @Override
	public int hashCode() {
		return Objects.hashCode(line1, line2, street, building, house, flat, region, entrance, floor, doorphone, additionalInfo, externalCartographyId);
	}

	@Override
	public boolean equals(Object obj) {
		// Null and any non-DeliveryAddress argument give false; an Address with identical values
		// is also unequal, since the two classes are unrelated.
		if(!(obj instanceof DeliveryAddress)) {
			return false; 
		}
		DeliveryAddress address = (DeliveryAddress) obj;
		return Objects.equal(line1, address.getLine1()) &&
		       Objects.equal(line2, address.getLine2()) &&
		       Objects.equal(house, address.getHouse()) &&
		       Objects.equal(flat, address.getFlat()) &&
		       Objects.equal(building, address.getBuilding()) &&
		       Objects.equal(entrance, address.getEntrance()) &&
		       Objects.equal(floor, address.getFloor()) &&
               Objects.equal(doorphone, address.getDoorphone()) &&
               Objects.equal(additionalInfo, address.getAdditionalInfo()) &&
		       Objects.equal(street, address.getStreet()) &&
		       Objects.equal(region, address.getRegion()) &&
		       Objects.equal(externalCartographyId, address.getExternalCartographyId()) &&
		       Objects.equal(hintTitle, address.getHintTitle()) &&
		       Objects.equal(hintSubtitle, address.getHintSubtitle()) &&
		       Objects.equal(distance, address.getDistance());
	}
	
	/**
	 * Shows the street by name rather than the whole Street object and omits line1, line2, region,
	 * identifiers and hints, so two different addresses can print alike.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("street", street == null ? null : street.getName())
				.add("house", house)
				.add("building", building)
				.add("flat", flat)
				.add("entrance", entrance)
				.add("floor", floor)
				.add("doorphone", doorphone)
				.add("additionalInfo", additionalInfo)
				.toString();
	}
	
	/**
	 * Every formatted part is either empty or ends with the delimiter, so blank parts leave no
	 * gaps. The final strip then removes the delimiter left after the last non-empty part.
	 */
	public String asString() {
        // Queried on each call rather than stored in the object.
        boolean isUseUaeAddressingSystem = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);

		String addressInStringView = "";
        // Uses isEmpty, so a line1 of only spaces still selects the free-form layout, unlike the
        // hasText test applied to the other parts.
        if (line1 != null && !line1.isEmpty()) {
            // Additional info goes through the helper with a null key, so it appears unlabelled
            // and followed by the delimiter.
            addressInStringView = LocalizationUtil.getMessage(
                    RestoServerResources.AddressLine1Format,
                    line1,
                    line2,
                    getFormatedFieldWithDelimiter(null, additionalInfo)
            );
        } else {
            // In UAE mode only the street and house labels change; building, flat, entrance, floor
            // and doorphone keep the standard labels, and the argument order stays the same.
            addressInStringView = LocalizationUtil.getMessage(
                    RestoServerResources.AddressFormat,
                    getFormatedFieldWithDelimiter(isUseUaeAddressingSystem ? RestoServerResources.DeliveryAddress_UaeStreet : RestoServerResources.DeliveryAddress_Street, street.getName()),
                    getFormatedFieldWithDelimiter(isUseUaeAddressingSystem ? RestoServerResources.DeliveryAddress_UaeAddressDetails : RestoServerResources.DeliveryAddress_House, house),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Building, building),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Flat, flat),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Entrance, entrance),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Floor, floor),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Doorphone, doorphone),
                    getFormatedFieldWithDelimiter(null, additionalInfo));
        }

        // StringUtils.strip treats its second argument as a set of characters, not a sequence.
        // With a delimiter of ", ", every leading and trailing comma and space is removed, so
        // "Main St, 5, " becomes "Main St, 5".
        return StringUtils.strip(addressInStringView, getAddressPartsDelimiterWithSpace());
	}

    /**
     * Returns an empty string for null, empty or whitespace-only values (Spring hasText).
     * Otherwise it trims the value, wraps it in the localized message when a key is given, and
     * appends the delimiter. For example, the floor key with " 3 " yields the floor message built
     * around "3", then the delimiter.
     */
    private static String getFormatedFieldWithDelimiter(@Nullable LocalizedMessages prefixKey, @Nullable String value) {
        if (org.springframework.util.StringUtils.hasText(value)) {
            String trimmedValue = value.trim();
            return String.format("%s%s",
                    prefixKey == null
                            ? trimmedValue
                            : LocalizationUtil.getMessage(prefixKey, trimmedValue),
                    getAddressPartsDelimiterWithSpace());
        }
        else {
            return "";
        }
    }

    /**
     * Resolves the localized delimiter and turns each literal {space} token into a real space; it
     * is looked up again on every call, once per part and once more for the final strip.
     */
    private static String getAddressPartsDelimiterWithSpace() {
         return LocalizationUtil.getMessage(RestoServerResources.AddressPartsDelimiter).replace("{space}", " ");
    }

    /**
     * Index has a getter and setter but takes part in neither equals, hashCode, toString nor the
     * rendered string.
     */
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
