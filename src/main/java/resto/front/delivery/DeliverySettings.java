/*
 * Holds the delivery configuration as one persisted, cached entity: print timing for bills,
 * stickers and service documents, delivery number generation, cities, payment defaults, courier
 * location checks, mobile refresh settings and a set of behaviour flags. Each field pairs a Java
 * initializer, which a newly constructed object starts with, with persistence annotations that
 * mark it updatable and give a stored default. The accessors are plain reads and writes with no
 * validation, so callers must keep any range or null rule. Nested SMS and appearance settings are
 * held by reference and may be absent.
 */
package resto.front.delivery;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.DeliveryBillPrintTimeOption;
import resto.config.DeliveryNumberGenerationOption;
import resto.config.DeliveryServicePrintTimeOption;
import resto.config.DeliveryStickerPrintTimeOption;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Loaded through PersistedEntityLoader and marked as a root cached entity; the no-argument
 * constructor supplies the id.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliverySettings extends PersistedEntity {

	/**
	 * The initializer repeats the annotated default of 15, so a new object and a stored default
	 * agree; the setter takes any long, zero or negative included.
	 */
	@DefaultNumber(15)
	@Updatable
	private long defaultSelfServiceDeliveryDurationInMinutes = 15;

	/**
	 * Carries both the validation and the JetBrains NotNull markers; a new object starts as
	 * COURIER_AND_SELF_SERVICE, but setServiceType does not itself reject null.
	 */
	@NotNull
	@Updatable
	@org.jetbrains.annotations.NotNull
	private DeliverySettingsServiceType serviceType = DeliverySettingsServiceType.COURIER_AND_SELF_SERVICE;

	/**
	 * The three print-time options start non-null in a new object while their annotations declare
	 * a null default, so readers must handle both null and the initial value.
	 */
	@DefaultNull
	@Updatable
	private DeliveryBillPrintTimeOption deliveryBillPrintTimeOption = DeliveryBillPrintTimeOption.AT_ORDER_PAYMENT;
	@DefaultNull
	@Updatable
	private DeliveryStickerPrintTimeOption deliveryStickerPrintTimeOption = DeliveryStickerPrintTimeOption.NEVER;
	@DefaultNull
	@Updatable
	private DeliveryServicePrintTimeOption deliveryServicePrintTimeOption = DeliveryServicePrintTimeOption.AT_DELIVERY_SERVICE_PRINT;
	
	/**
	 * Starts as RANDOM for a new object; like the print options it is annotated with a null
	 * default and the setter stores null as given.
	 */
	@DefaultNull
	@Updatable
	private DeliveryNumberGenerationOption deliveryNumberGenerationOption = 
			DeliveryNumberGenerationOption.RANDOM;

	/**
	 * Department, SMS and appearance settings are references to other objects with no initializer,
	 * so their getters return null until a setter stores a value.
	 */
	@DefaultNull
	@Updatable
	@Nullable
	private DepartmentEntity department;
	@DefaultNull
	@Updatable
	@Nullable
	private DeliverySmsSendingSettings smsSendingSettings;
	@DefaultNull
	@Updatable
	@Nullable
	private DeliveryAppearanceSettings appearanceSettings;

	/**
	 * Has no initializer and no default annotation, so a new object holds no city until
	 * setDefaultCity is called.
	 */
	@Updatable
	@org.jetbrains.annotations.NotNull
	private Guid defaultCity;
	/**
	 * Null and empty are different states here: the field starts null, and the setter stores the
	 * given set reference as is.
	 */
	@DefaultNull
	@Updatable
	@Nullable
	private Set<Guid> deliveryCities;

	/**
	 * The boolean initializers repeat their DefaultBool values, so a new object and a defaulted
	 * one agree.
	 */
	@DefaultBool(true)
	@Updatable
	private boolean beepOnDeliveriesUpdate = true;

	@DefaultBool(false)
	@Updatable
	private boolean createSelfServiceDeliveryWithoutCustomer = false;

	@DefaultBool(false)
	@Updatable
	private boolean createDeliveryWithKitchenWorkload = false;

	/**
	 * Требовать ли обязательно указание каналов маркетинга,
	 * по умолчанию не требовать.
	 */
	@DefaultBool(false)
	@Updatable
	private boolean marketingSourceRequired = false;

	/**
	 * Время жизни курьерского маршрута.
	 */
	@DefaultNumber(7)
	@Updatable
	private int timeLifeOfCourierRoutes = 7;
	
	/**
	 * Проверять ли местоположение курьера при закрытии доставки.
	 */
	@DefaultBool(false)
	@Updatable
	private boolean isValidateCourierLocationOnCompleteDelivery = false;
	
	/**
	 * Разрешенное расстояние от адреса при закрытии доставки.
	 */
	
	@DefaultNumber(100)
	@Updatable
	private int rangeAroundAddressForCompleteDelivery = 100;
	
	/**
	 * Частота обновления статуса доставок в мобильном приложении.
	 */
	@DefaultNumber(60)
	@Updatable
	private int mobileDeliveryUpdateFrequency = 60;
	
	/**
	 * True in both the initializer and the annotation.
	 */
	@DefaultBool(true)
	@Updatable
	private boolean showAlertTimerInMobile = true;

	/**
	 * Has only the initializer AT_DELIVERY_SEND and no default annotation.
	 */
	@Updatable
	@org.jetbrains.annotations.NotNull
	private DeliveryPaymentTimeOption deliveryPaymentTimeOption = DeliveryPaymentTimeOption.AT_DELIVERY_SEND;

	/**
	 * Starts as the id of the predefined cash payment type taken from PredefinedGuids.
	 */
	@NotNull
	@Updatable
	@org.jetbrains.annotations.NotNull
	private Guid defaultPaymentTypeId = PredefinedGuids.PAYMENT_TYPE_CASH.getId();
	
	@DefaultBool(true)
	@Updatable
	private boolean showTimeToCookNotification = true;

	/**
	 * Starts as ROLL; no default annotation is given.
	 */
	@Updatable
	@org.jetbrains.annotations.NotNull
	private DeliveryInvoiceFormat deliveryInvoiceFormat = DeliveryInvoiceFormat.ROLL;

	/**
	 * Default of 1 in both the annotation and the initializer; the setter accepts any int, zero
	 * and negative included.
	 */
	@Updatable
	@DefaultNumber(1)
	private int deliveryBillCount = 1;
	
        /**
         * Обрабатывать ли особым образом внешнюю предоплату при добавлении товаров в заказ доставки.
         */
        @DefaultBool(false)
	@Updatable
	private boolean processExternalPrepayOnAddition = false;

        /**
         * Ключи источников, через которые можно создавать неизвестные улицы.
         */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final List<String> sourceKeysAllowedToCreateUnknownStreets = Lists.newArrayList();


	//CONSTRUCTORS
	//============

	public DeliverySettings() {
		// Each constructed object takes a new id from Guid.next() and passes it to
		// PersistedEntity.
		super(Guid.next());
	}


	//GETTERS / SETTERS
	//=================

    public long getDefaultSelfServiceDeliveryDurationInMinutes() {
        // Returned as a whole number of minutes, with no conversion here.
        return defaultSelfServiceDeliveryDurationInMinutes;
    }

    public void setDefaultSelfServiceDeliveryDurationInMinutes(long defaultSelfServiceDeliveryDurationInMinutes) {
        this.defaultSelfServiceDeliveryDurationInMinutes = defaultSelfServiceDeliveryDurationInMinutes;
    }

    @org.jetbrains.annotations.NotNull
    public DeliverySettingsServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(@org.jetbrains.annotations.NotNull DeliverySettingsServiceType serviceType) {
        this.serviceType = serviceType;
    }

	/**
	 * Может быть null, если значение не задано.
	 * @return время печати чека курьеру
	 */
    public DeliveryBillPrintTimeOption getDeliveryBillPrintTimeOption() {
		return deliveryBillPrintTimeOption;
	}

	public void setDeliveryBillPrintTimeOption(DeliveryBillPrintTimeOption deliveryBillPrintTimeOption) {
		this.deliveryBillPrintTimeOption = deliveryBillPrintTimeOption;
	}

	/**
	 * Может быть null, если значение не задано.
	 * @return время печати стикера курьеру
	 */
	public DeliveryStickerPrintTimeOption getDeliveryStickerPrintTimeOption() {
		return deliveryStickerPrintTimeOption;
	}

	public void setDeliveryStickerPrintTimeOption(DeliveryStickerPrintTimeOption deliveryStickerPrintTimeOption) {
		this.deliveryStickerPrintTimeOption = deliveryStickerPrintTimeOption;
	}
	
	public DeliveryServicePrintTimeOption getDeliveryServicePrintTimeOption() {
		return deliveryServicePrintTimeOption;
	}
	
	public void setDeliveryServicePrintTimeOption(DeliveryServicePrintTimeOption deliveryServicePrintTimeOption) {
		this.deliveryServicePrintTimeOption = deliveryServicePrintTimeOption;
	}
	
	public DeliveryNumberGenerationOption getDeliveryNumberGenerationOption() {
		return deliveryNumberGenerationOption;
	}

	public void setDeliveryNumberGenerationOption(DeliveryNumberGenerationOption deliveryNumberGenerationOption) {
		this.deliveryNumberGenerationOption = deliveryNumberGenerationOption;
	}
	
	@org.jetbrains.annotations.NotNull
	public Guid getDefaultCity() {
		return defaultCity;
	}

	public void setDefaultCity(@org.jetbrains.annotations.NotNull Guid defaultCity) {
		this.defaultCity = defaultCity;
	}

	@Nullable
	public Set<Guid> getDeliveryCities() {
		// Returns the stored set itself, so changes made through it alter these settings.
		return deliveryCities;
	}

	public void setDeliveryCities(@Nullable Set<Guid> deliveryCities) {
		this.deliveryCities = deliveryCities;
	}

	@Nullable
	public DepartmentEntity getDepartment() {
		return department;
	}

	public void setDepartment(@Nullable DepartmentEntity department) {
		// Accepts null, which clears the department.
		this.department = department;
	}

    @Nullable
    public DeliverySmsSendingSettings getSmsSendingSettings() {
        return smsSendingSettings;
    }

    /**
     * The parameter is marked NotNull while the getter is Nullable, so the getter still returns
     * null until this setter is first called.
     */
    public void setSmsSendingSettings(@org.jetbrains.annotations.NotNull DeliverySmsSendingSettings smsSendingSettings) {
        this.smsSendingSettings = smsSendingSettings;
    }

	public boolean isBeepOnDeliveriesUpdate() {
		return beepOnDeliveriesUpdate;
	}

	public void setBeepOnDeliveriesUpdate(boolean beepOnDeliveriesUpdate) {
		this.beepOnDeliveriesUpdate = beepOnDeliveriesUpdate;
	}

	@Nullable
	public DeliveryAppearanceSettings getAppearanceSettings() {
		return appearanceSettings;
	}

	/**
	 * Writes appearanceSettings, which is read back through getAppearanceSettings despite the
	 * different name.
	 */
	public void setStatusAppearanceSettings(@Nullable DeliveryAppearanceSettings appearanceSettings) {
		this.appearanceSettings = appearanceSettings;
	}

	public boolean isCreateSelfServiceDeliveryWithoutCustomer() {
		return createSelfServiceDeliveryWithoutCustomer;
	}

	public void setCreateSelfServiceDeliveryWithoutCustomer(boolean createSelfServiceDeliveryWithoutCustomer) {
		this.createSelfServiceDeliveryWithoutCustomer = createSelfServiceDeliveryWithoutCustomer;
	}

	public boolean isCreateDeliveryWithKitchenWorkload() {
		return createDeliveryWithKitchenWorkload;
	}

	public void setCreateDeliveryWithKitchenWorkload(boolean createDeliveryWithKitchenWorkload) {
		this.createDeliveryWithKitchenWorkload = createDeliveryWithKitchenWorkload;
	}

	public boolean isMarketingSourceRequired() {
		return marketingSourceRequired;
	}

	public void setMarketingSourceRequired(boolean marketingSourceRequired) {
		this.marketingSourceRequired = marketingSourceRequired;
	}

	public int getTimeLifeOfCourierRoutes() {
		return timeLifeOfCourierRoutes;
	}

	public void setTimeLifeOfCourierRoutes(int timeLifeOfCourierRoutes) {
		// Stored as given, with no bounds check.
		this.timeLifeOfCourierRoutes = timeLifeOfCourierRoutes;
	}

	public boolean isValidateCourierLocationOnCompleteDelivery() {
		return isValidateCourierLocationOnCompleteDelivery;
	}

	public void setValidateCourierLocationOnCompleteDelivery(
			boolean isValidateCourierLocationOnCompleteDelivery) {
		this.isValidateCourierLocationOnCompleteDelivery = isValidateCourierLocationOnCompleteDelivery;
	}
	
	public int getRangeAroundAddressForCompleteDelivery() {
		return rangeAroundAddressForCompleteDelivery;
	}

	public void setRangeAroundAddressForCompleteDelivery(
			int rangeAroundAddressForCompleteDelivery) {
		// Stored as given; a zero or negative range is not rejected here.
		this.rangeAroundAddressForCompleteDelivery = rangeAroundAddressForCompleteDelivery;
	}

    @org.jetbrains.annotations.NotNull
    public DeliveryPaymentTimeOption getDeliveryPaymentTimeOption() {
		return deliveryPaymentTimeOption;
	}

	public void setDeliveryPaymentTimeOption(@org.jetbrains.annotations.NotNull DeliveryPaymentTimeOption deliveryPaymentTimeOption) {
		this.deliveryPaymentTimeOption = deliveryPaymentTimeOption;
	}

    @org.jetbrains.annotations.NotNull
    public Guid getDefaultPaymentTypeId() {
        return defaultPaymentTypeId;
    }

    public void setDefaultPaymentTypeId(@org.jetbrains.annotations.NotNull Guid defaultPaymentTypeId) {
        this.defaultPaymentTypeId = defaultPaymentTypeId;
    }

	public boolean isShowTimeToCookNotification() {
		return showTimeToCookNotification;
	}

	public void setShowTimeToCookNotification(boolean showTimeToCookNotification) {
		this.showTimeToCookNotification = showTimeToCookNotification;
	}


	@org.jetbrains.annotations.NotNull
	public DeliveryInvoiceFormat getDeliveryInvoiceFormat() {
		return deliveryInvoiceFormat;
	}

	public void setDeliveryInvoiceFormat(@org.jetbrains.annotations.NotNull DeliveryInvoiceFormat deliveryInvoiceFormat) {
		this.deliveryInvoiceFormat = deliveryInvoiceFormat;
	}

    public int getDeliveryBillCount() {
		return deliveryBillCount;
	}

	public void setDeliveryBillCount(int deliveryBillCount) {
		this.deliveryBillCount = deliveryBillCount;
	}

	/**
	 * @return Частота обновления статуса доставок в мобильном приложении.
	 */
	public int getMobileDeliveryUpdateFrequency() {
		return mobileDeliveryUpdateFrequency;
	}

	public void setMobileDeliveryUpdateFrequency(int mobileDeliveryUpdateFrequency) {
		// Stored as given; a zero or negative frequency is not rejected.
		this.mobileDeliveryUpdateFrequency = mobileDeliveryUpdateFrequency;
	}

	public boolean isShowAlertTimerInMobile() {
		return showAlertTimerInMobile;
	}

	public void setShowAlertTimerInMobile(boolean showAlertTimerInMobile) {
		this.showAlertTimerInMobile = showAlertTimerInMobile;
	}

public boolean isProcessExternalPrepayOnAddition() {
	    return processExternalPrepayOnAddition;
	}
	
	
	public void setProcessExternalPrepayOnAddition(boolean processExternalPrepayOnAddition) {
        	this.processExternalPrepayOnAddition = processExternalPrepayOnAddition;
	}

	@org.jetbrains.annotations.NotNull
	public List<String> getSourceKeysAllowedToCreateUnknownStreets() {
    	// Returns the final list itself; there is no setter, so callers add or remove keys
    	// directly on it, and a new object starts with an empty list.
    	return sourceKeysAllowedToCreateUnknownStreets;
	}
}
