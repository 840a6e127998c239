/*
 * Holds one incentive program's settings as a mutable bean. These cover identity and status flags,
 * an availability window, and the employees, departments, roles, cooking places and sections it
 * targets, along with revenue- and quantity-based compensation rules. Every member is a plain
 * getter or setter with no validation, so setters can be called in any order. Date setters store
 * the result of DateUtils.copyDate, while list and map setters keep the caller's reference, so
 * later changes to a passed collection show through this object.
 */
package resto.transfer.menu;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.incentive.AmountPercent;
import resto.incentive.CalculationType;
import resto.incentive.CompensationType;
import resto.incentive.DistributionType;
import resto.incentive.IncentiveType;
import resto.incentive.RevenueCalculationType;
import resto.incentive.RevenueKpiType;
import resto.incentive.SearchType;
import resto.utils.DateUtils;

@DataClass
public class ExternalIncentiveProgram {
    private String  id;
    private boolean deleted;
    private String name;
    private String comment;
    private boolean active;
    private boolean informational;
    private Date availableFrom;
    private Date availableTo;
    private List<String> employees;

    /**
     * Annotated non-null, yet still null until setIncentiveType is called.
     */
    @NotNull
    private IncentiveType incentiveType;

    private List<String> cookingPlaceIds;
    private List<String> restaurantSections;

    @NotNull
    private CalculationType calculationType;

    private CompensationType compensationType;
    private BigDecimal fixedCompensationValue;
    private RevenueCalculationType revenueCalculationType;
    private RevenueKpiType revenueKPIType;
    private DistributionType distributionType;
    /**
     * A boxed Boolean, unlike the primitive flags, so null is a third state apart from false. Code
     * that unboxes it must handle null or it throws NullPointerException.
     */
    private Boolean revenuePayOnce;

    private Date revenueStartDate;
    private Date revenueEndDate;

    /**
     * The keys are BigDecimal, whose equals compares scale, so 100 and 100.00 are separate keys.
     * revenueNames uses the same key type, but nothing here keeps its keys in step with this
     * map's.
     */
    private Map<BigDecimal, BigDecimal> revenueCompensationMap;
    private Map<BigDecimal, String> revenueNames;
    /**
     * A primitive flag, so a freshly built instance reads false even if no value was ever set.
     */
    private boolean revenueAmountTypeFrom;

    /**
     * Boxed like revenuePayOnce, so null, true and false are all possible values.
     */
    private Boolean quantityPayOnce;
    /**
     * Keyed by String with AmountPercent values. The map is stored and returned by reference, so
     * edits made after setting it are visible here.
     */
    private Map<String, AmountPercent> quantityCompensationMap;

    private List<String> departments;
    private List<String> selectedRoles;

    private SearchType searchInfo;
    private List<String> searchInfoItems;
    private List<String> paymentTypes;
    private String           mainProgram;

    /**
     * Leaves every field at its default value; the object is filled only through the setters.
     */
    public ExternalIncentiveProgram() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isInformational() {
        return informational;
    }

    public void setInformational(boolean informational) {
        this.informational = informational;
    }

    public Date getAvailableFrom() {
        return availableFrom;
    }

    /**
     * Stores what DateUtils.copyDate returns rather than the argument itself. The getter then
     * hands out that stored Date, so a caller holding it shares it with this instance.
     */
    public void setAvailableFrom(Date availableFrom) {
        this.availableFrom = DateUtils.copyDate(availableFrom);
    }

    public Date getAvailableTo() {
        return availableTo;
    }

    /**
     * A null argument is accepted and passed to DateUtils.copyDate; the field then holds whatever
     * that call returns.
     */
    public void setAvailableTo(@Nullable Date availableTo) {
        this.availableTo = DateUtils.copyDate(availableTo);
    }

    public List<String> getEmployees() {
        return employees;
    }

    public void setEmployees(List<String> employees) {
        this.employees = employees;
    }

    @NotNull
    public IncentiveType getIncentiveType() {
        return incentiveType;
    }

    public void setIncentiveType(@NotNull IncentiveType incentiveType) {
        this.incentiveType = incentiveType;
    }

    public List<String> getCookingPlaceIds() {
        return cookingPlaceIds;
    }

    /**
     * Stores the given list reference, or null, with no copy, so the caller and this object share
     * one list.
     */
    public void setCookingPlaceIds(@Nullable List<String> cookingPlaceIds) {
        this.cookingPlaceIds = cookingPlaceIds;
    }

    public List<String> getRestaurantSections() {
        return restaurantSections;
    }

    public void setRestaurantSections(@Nullable List<String> restaurantSections) {
        this.restaurantSections = restaurantSections;
    }

    @NotNull
    public CalculationType getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(@NotNull CalculationType calculationType) {
        this.calculationType = calculationType;
    }

    public CompensationType getCompensationType() {
        return compensationType;
    }

    public void setCompensationType(CompensationType compensationType) {
        this.compensationType = compensationType;
    }

    public BigDecimal getFixedCompensationValue() {
        return fixedCompensationValue;
    }

    public void setFixedCompensationValue(BigDecimal fixedCompensationValue) {
        this.fixedCompensationValue = fixedCompensationValue;
    }

    public RevenueCalculationType getRevenueCalculationType() {
        return revenueCalculationType;
    }

    public void setRevenueCalculationType(RevenueCalculationType revenueCalculationType) {
        this.revenueCalculationType = revenueCalculationType;
    }

    public RevenueKpiType getRevenueKPIType() {
        return revenueKPIType;
    }

    public void setRevenueKPIType(RevenueKpiType revenueKPIType) {
        this.revenueKPIType = revenueKPIType;
    }

    public DistributionType getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(@Nullable DistributionType distributionType) {
        this.distributionType = distributionType;
    }

    public Boolean getRevenuePayOnce() {
        return revenuePayOnce;
    }

    public void setRevenuePayOnce(Boolean revenuePayOnce) {
        this.revenuePayOnce = revenuePayOnce;
    }

    public Date getRevenueStartDate() {
        return revenueStartDate;
    }

    /**
     * Like the availability dates, both revenue dates go through DateUtils.copyDate. Nothing here
     * requires the start to come before the end.
     */
    public void setRevenueStartDate(@Nullable Date revenueStartDate) {
        this.revenueStartDate = DateUtils.copyDate(revenueStartDate);
    }

    public Date getRevenueEndDate() {
        return revenueEndDate;
    }

    public void setRevenueEndDate(@Nullable Date revenueEndDate) {
        this.revenueEndDate = DateUtils.copyDate(revenueEndDate);
    }

    public Map<BigDecimal, BigDecimal> getRevenueCompensationMap() {
        return revenueCompensationMap;
    }

    /**
     * The caller's map is kept by reference and returned unchanged by the getter. A null argument
     * leaves the field null.
     */
    public void setRevenueCompensationMap(Map<BigDecimal, BigDecimal> revenueCompensationMap) {
        this.revenueCompensationMap = revenueCompensationMap;
    }

    public Map<BigDecimal, String> getRevenueNames() {
        return revenueNames;
    }

    public void setRevenueNames(Map<BigDecimal, String> revenueNames) {
        this.revenueNames = revenueNames;
    }

    public boolean isRevenueAmountTypeFrom() {
        return revenueAmountTypeFrom;
    }

    public void setRevenueAmountTypeFrom(boolean revenueAmountTypeFrom) {
        this.revenueAmountTypeFrom = revenueAmountTypeFrom;
    }

    public Boolean getQuantityPayOnce() {
        return quantityPayOnce;
    }

    public void setQuantityPayOnce(Boolean quantityPayOnce) {
        this.quantityPayOnce = quantityPayOnce;
    }

    public Map<String, AmountPercent> getQuantityCompensationMap() {
        return quantityCompensationMap;
    }

    /**
     * Replaces the whole map reference; entries are not merged with any earlier map.
     */
    public void setQuantityCompensationMap(Map<String, AmountPercent> quantityCompensationMap) {
        this.quantityCompensationMap = quantityCompensationMap;
    }

    public List<String> getDepartments() {
        return departments;
    }

    public void setDepartments(List<String> departments) {
        this.departments = departments;
    }

    public List<String> getSelectedRoles() {
        return selectedRoles;
    }

    public void setSelectedRoles(List<String> selectedRoles) {
        this.selectedRoles = selectedRoles;
    }

    public SearchType getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(SearchType searchInfo) {
        this.searchInfo = searchInfo;
    }

    public List<String> getSearchInfoItems() {
        return searchInfoItems;
    }

    public void setSearchInfoItems(List<String> searchInfoItems) {
        this.searchInfoItems = searchInfoItems;
    }

    public List<String> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(List<String> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public String getMainProgram() {
        return mainProgram;
    }

    /**
     * Accepts null, which leaves mainProgram unset.
     */
    public void setMainProgram(@Nullable String mainProgram) {
        this.mainProgram = mainProgram;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only flips the flag; nothing here removes data or clears any other field when deleted
     * becomes true.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
