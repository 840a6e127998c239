/*
 * Holds a corporation's top-level settings: currency, images, money display precision, rounding
 * flags, VAT mode, default distribution and deviation actions, course names and several nested
 * settings objects. Both public constructors fill every not-null settings object with a fresh
 * default and then call save(), while the no-argument constructor leaves them null. Setters follow
 * three patterns. Some wrap the assignment in updating() and update(), the image setters call only
 * update(), and the rest assign the field alone. The save, update and delete hooks raise the
 * matching corporation events through BackEvents, and validate rejects a corporation that has a
 * parent.
 */
package resto.chain.corporation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.localTax.LocalTaxSettings;
import resto.back.store.DocumentSettings;
import resto.back.store.recompute.VatAccounting;
import resto.back.store.services.DistributionAlgorithmType;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;
import resto.front.AllowableDeviationAction;
import resto.front.currency.Currency;
import resto.localization.LocalizedMessages;
import resto.utils.Pair;
import resto.utils.time.WeekDays;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@XmlRootElement
public class Corporation extends CorporatedEntity implements Validatable, WithSavedImage {
    /**
     * Bounds that setMoneyPrecision clamps the stored precision to; values outside them are never
     * stored through that setter.
     */
    public static final int MIN_DISPLAY_PRECISION = 0;
    public static final int MAX_DISPLAY_PRECISION = 4;

    /**
     * Older string image fields. repairImages returns their values and clears them, while
     * iconImage and backgroundImage hold the images that getImageIds reports.
     */
    @Updatable @Deprecated
    private String icon;
    @Updatable @Deprecated
    private String background;

    @Updatable
    @DefaultNull
    private SavedImageInfo iconImage;
    @Updatable
    @DefaultNull
    private SavedImageInfo backgroundImage;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Currency currency;

    @CleanOnRmsReg(cleanInside = true)
    @Updatable
    @DefaultNull
    private DocumentSettings documentSettings;

    @Updatable @DefaultNull @Nullable
    private String crmId;

    /**
     * Number of money digits, 2 both in the initializer and in the stored default.
     * setMoneyPrecision keeps it within 0 to 4.
     */
    @Updatable @DefaultNumber(2)
    private int moneyPrecision = 2;

    @Updatable @DefaultBool(false)
    private boolean roundCostForGuests;

    @Updatable @DefaultBool(false)
    private boolean roundPricePerUnitForGuests;

    /**
     * Field initializers run for every constructor, including the no-argument one, so these enum
     * defaults and the empty course map are in place before any setter is called.
     */
    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private DistributionAlgorithmType defaultDistributionAlgorithm = DistributionAlgorithmType.DISTRIBUTION_NOT_SPECIFIED;

    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private VatAccounting vatAccounting = VatAccounting.VAT_INCLUDED_IN_PRICE;

    @CleanOnRmsReg(cleanInside = true)
    @NotNull @Updatable @org.jetbrains.annotations.NotNull
    private LocalTaxSettings localTaxSettings;

    /**
     * Maps an integer key to a custom course name. It starts empty, and the getter hands out this
     * same map.
     */
    @Updatable  @NotNull @org.jetbrains.annotations.NotNull
    private Map<Integer, String> courseCustomNames = new HashMap<>();

    @NotNull @Updatable @org.jetbrains.annotations.NotNull
    private PersonalDataProcessingSettings personalDataProcessingSettings;

    @NotNull @Updatable @org.jetbrains.annotations.NotNull
    private AddressShowTypeSettings addressShowTypeSettings;

    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private DateFormatSettings dateFormatSettings;

    @Updatable  @DefaultBool(false)
    private boolean deleteZeroProductionOrderItems;

    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private AllowableDeviationAction defaultDeviationAction = AllowableDeviationAction.NOT_NOTIFY;

    @CleanOnRmsReg(cleanInside = true)
    @NotNull @Updatable @org.jetbrains.annotations.NotNull
    private StoreAccountingSettings storeAccountingSettings;

    @ConstructorWithoutArgs
    @SuppressWarnings("ConstantConditions")
    protected Corporation() {
        // Assigns null to every field marked not-null, which is why the ConstantConditions warning
        // is suppressed. An instance built here has no currency or nested settings until they are
        // filled in, and save() is not called.
        currency = null;
        personalDataProcessingSettings = null;
        addressShowTypeSettings = null;
        storeAccountingSettings = null;
        dateFormatSettings = null;
        localTaxSettings = null;
    }

    /**
     * Builds a corporation whose week starts on Monday with at least four days in the first week,
     * gives every nested settings object a default instance, then saves it.
     */
    public Corporation(Guid id, String name, @org.jetbrains.annotations.NotNull Currency currency) {
        super(id, name);
        this.currency = currency;
        this.personalDataProcessingSettings = new PersonalDataProcessingSettings();
        this.addressShowTypeSettings = new AddressShowTypeSettings();
        this.dateFormatSettings = new DateFormatSettings(WeekDays.MONDAY, 4);
        this.documentSettings = new DocumentSettings();
        this.storeAccountingSettings = new StoreAccountingSettings();
        this.localTaxSettings = new LocalTaxSettings();
        // save() comes last, so every not-null field is already assigned when it runs.
        save();
    }

    /**
     * Same steps as the other public constructor, but the name comes as a localized message and
     * the date settings come from the caller instead of the Monday/4 default.
     */
    public Corporation(Guid id, LocalizedMessages resourceId, @org.jetbrains.annotations.NotNull Currency currency, @org.jetbrains.annotations.NotNull DateFormatSettings dateFormatSettings) {
        super(id, resourceId);
        this.currency = currency;
        this.personalDataProcessingSettings = new PersonalDataProcessingSettings();
        this.addressShowTypeSettings = new AddressShowTypeSettings();
        this.dateFormatSettings = dateFormatSettings;
        this.documentSettings = new DocumentSettings();
        this.storeAccountingSettings = new StoreAccountingSettings();
        this.localTaxSettings = new LocalTaxSettings();
        save();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireCorporationCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireCorporationUpdated(this);
    }

    /**
     * Raises the deleted event with its flag argument set to true.
     */
    @Override
    public void onAfterDeleted() {
        BackEvents.fireCorporationDeleted(this, true);
    }

    @Override
    public Set<Guid> getImageIds() {
        // Merges the id sets of both saved images into one set, so an id shared by the background
        // and the icon appears once.
        Set<Guid> result = new HashSet<Guid>();
        result.addAll(SavedImageUtil.makeImageIdSet(backgroundImage));
        result.addAll(SavedImageUtil.makeImageIdSet(iconImage));

        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(@org.jetbrains.annotations.NotNull Currency currency) {
        // updating() runs before the assignment and update() after it. The local tax, date format
        // and deviation action setters use the same order.
        updating();
        this.currency = currency;
        update();
    }

    @Nullable
    @Deprecated
    public Currency getCurrencyNullable() {
        return currency;
    }

    /**
     * Same steps as setCurrency, but the argument carries no not-null contract, so it can leave
     * the currency null.
     */
    @Deprecated
    public void setCurrencyNullable(@Nullable Currency currency) {
        updating();
        this.currency = currency;
        update();
    }

    public SavedImageInfo getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(SavedImageInfo backgroundImage) {
        // Calls update() after the assignment but not updating() before it, unlike setCurrency.
        this.backgroundImage = backgroundImage;
        update();
    }

    public SavedImageInfo getIconImage() {
        return iconImage;
    }

    public void setIconImage(SavedImageInfo iconImage) {
        this.iconImage = iconImage;
        update();
    }

    @Override @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        // Always throws UnsupportedOperationException, so nothing may rely on the inherited
        // department getter for a corporation.
        throw new UnsupportedOperationException("Corporation cannot have department");
    }

    public DocumentSettings getDocumentSettings() {
        return documentSettings;
    }

    public void setDocumentSettings(DocumentSettings settings) {
        // Stores the given reference and calls neither updating() nor update(). The same holds for
        // the other setters that only assign a field.
        this.documentSettings = settings;
    }
    @Deprecated
    public Pair<String, String> repairImages() {
        // Pairs the old icon and background strings, icon first, before both fields are cleared. A
        // second call therefore returns a pair of nulls.
        Pair<String, String> result = new Pair<>(icon, background);
        icon = null;
        background = null;
        update();
        return result;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Adds one error whenever getParent() returns anything but null, passing null as the
        // error's second argument. Nothing else is checked.
        if (getParent() != null) {
            info.error("Corporation cannot have parent: " + getParent(), null);
        }
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(@Nullable String crmId) {
        this.crmId = crmId;
    }

    public int getMoneyPrecision() {
        return moneyPrecision;
    }

    public void setMoneyPrecision(int moneyPrecision) {
        // Clamps instead of rejecting. For example, 7 becomes 4, -1 becomes 0 and 3 is kept. No
        // update() call follows.
        if (moneyPrecision < MIN_DISPLAY_PRECISION) {
            this.moneyPrecision = MIN_DISPLAY_PRECISION;
        } else if (moneyPrecision > MAX_DISPLAY_PRECISION) {
            this.moneyPrecision = MAX_DISPLAY_PRECISION;
        } else {
            this.moneyPrecision = moneyPrecision;
        }
    }

    public boolean isRoundCostForGuests() {
        return roundCostForGuests;
    }

    public void setRoundCostForGuests(boolean roundCostForGuests) {
        this.roundCostForGuests = roundCostForGuests;
    }

    public boolean isRoundPricePerUnitForGuests() {
        return roundPricePerUnitForGuests;
    }

    public void setRoundPricePerUnitForGuests(boolean roundPricePerUnitForGuests) {
        this.roundPricePerUnitForGuests = roundPricePerUnitForGuests;
    }

    @org.jetbrains.annotations.NotNull public DistributionAlgorithmType getDefaultDistributionAlgorithm() {
        return defaultDistributionAlgorithm;
    }

    public void setDefaultDistributionAlgorithm(@org.jetbrains.annotations.NotNull DistributionAlgorithmType defaultDistributionAlgorithm) {
        this.defaultDistributionAlgorithm = defaultDistributionAlgorithm;
    }

    @org.jetbrains.annotations.NotNull public VatAccounting getVatAccounting() {
        return vatAccounting;
    }

    public void setVatAccounting(@org.jetbrains.annotations.NotNull VatAccounting vatAccounting) {
        this.vatAccounting = vatAccounting;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTaxSettings getLocalTaxSettings() {
        return localTaxSettings;
    }

    public void setLocalTaxSettings(@org.jetbrains.annotations.NotNull LocalTaxSettings localTaxSettings) {
        updating();
        this.localTaxSettings = localTaxSettings;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Integer, String> getCourseCustomNames() {
        // Returns the live map, so changes made through it alter this corporation's course names
        // directly.
        return courseCustomNames;
    }

    public void setCourseCustomNames(@org.jetbrains.annotations.NotNull Map<Integer, String> courseCustomNames) {
        // Keeps the caller's map itself, not a copy, so later changes the caller makes to it show
        // up here.
        this.courseCustomNames = courseCustomNames;
    }

    @org.jetbrains.annotations.NotNull
    public PersonalDataProcessingSettings getPersonalDataProcessingSettings() {
        return personalDataProcessingSettings;
    }

    public void setPersonalDataProcessingSettings(@org.jetbrains.annotations.NotNull PersonalDataProcessingSettings personalDataProcessingSettings) {
        this.personalDataProcessingSettings = personalDataProcessingSettings;
    }

    @org.jetbrains.annotations.NotNull
    public AddressShowTypeSettings getAddressShowTypeSettings() {
        return addressShowTypeSettings;
    }

    public void setAddressShowTypeSettings(@org.jetbrains.annotations.NotNull AddressShowTypeSettings addressShowTypeSettings) {
        this.addressShowTypeSettings = addressShowTypeSettings;
    }

    @org.jetbrains.annotations.NotNull
    public DateFormatSettings getDateFormatSettings() {
        return dateFormatSettings;
    }

    public void setDateFormatSettings(@org.jetbrains.annotations.NotNull DateFormatSettings dateFormatSettings) {
        updating();
        this.dateFormatSettings = dateFormatSettings;
        update();
    }

    public boolean isDeleteZeroProductionOrderItems() {
        return deleteZeroProductionOrderItems;
    }

    public void setDeleteZeroProductionOrderItems(boolean daleteZeroProductionOrderItems) {
        this.deleteZeroProductionOrderItems = daleteZeroProductionOrderItems;
    }

    @org.jetbrains.annotations.NotNull
    public AllowableDeviationAction getDefaultDeviationAction() {
        return defaultDeviationAction;
    }

    public void setDefaultDeviationAction(@org.jetbrains.annotations.NotNull AllowableDeviationAction defaultDeviationAction) {
        updating();
        this.defaultDeviationAction = defaultDeviationAction;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public StoreAccountingSettings getStoreAccountingSettings() {
        return storeAccountingSettings;
    }

    public void setStoreAccountingSettings(@org.jetbrains.annotations.NotNull StoreAccountingSettings storeAccountingSettings) {
        this.storeAccountingSettings = storeAccountingSettings;
    }
}
