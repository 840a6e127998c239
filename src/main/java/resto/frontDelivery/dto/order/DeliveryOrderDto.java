/*
 * Holds one delivery order as a mutable bean: its identity, status and problem, contact and
 * address data, sums, lifecycle timestamps, ratings, and lists of items, payments, guests, combos,
 * discounts and survey answers. Callers build it either through the full constructor or through
 * the no-argument one plus setters. The list fields are final and change only through the live
 * lists the getters hand out. Identity rests on deliveryId alone, mayBeBilled reads only the
 * status, and getProducts alone reaches outside the object, resolving each order item to a stored
 * Product through the service locator's EntityManager.
 */
package resto.frontDelivery.dto.order;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.frontDelivery.dto.DeliveryExternalCourierServiceDataDto;
import resto.frontDelivery.dto.conception.ConceptionDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.utils.DateUtils;

/**
 * Scalar fields are replaced through setters, while every collection field except
 * customersWithOrganizationDetailsInfo is final and created empty, so such a list can be emptied
 * or refilled but never swapped for another list or set to null.
 */
@DataClass
public class DeliveryOrderDto {

    /**
     * Sole input to equals and hashCode. The no-argument constructor leaves it null, so it must be
     * assigned before the object is compared or put into a hash-based collection, or those calls
     * throw NullPointerException.
     */
    @NotNull
    private Guid deliveryId;

    @Nullable
    @DefaultNull
    private Guid sourceId;

    @DefaultNull
    @Nullable
    private Guid movedToDeliveryId;

    @Nullable
    @DefaultNull
    private Guid movedFromDeliveryId;

    @Nullable
    @DefaultNull
    private Guid movedToTerminalGroupId;

    @DefaultNull
    @Nullable
    private Guid movedFromTerminalGroupId;

    @Nullable
    @DefaultNull
    private Guid orderId;

    /**
     * Deprecated single discount kept beside the discounts list; the two are separate fields and
     * nothing in this class keeps them in step.
     */
    @Nullable
    @DefaultNull
    @Deprecated
    private DeliveryDiscountDto discount;

    /**
     * Deprecated but still annotated non-null and required by the full constructor, so callers
     * building through that constructor must still supply a value.
     */
    @Deprecated
    @NotNull
    private BigDecimal discountOrIncreaseSum;

    /**
     * getDiscounts returns this very list, so adding to or clearing the returned list changes the
     * order itself.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final List<DeliveryDiscountDto> discounts = Lists.newArrayList();

    /**
     * Read by mayBeBilled. The no-argument constructor leaves it null despite the annotation until
     * setDeliveryStatus runs.
     */
    @NotNull
    private DeliveryStatusDto deliveryStatus;

    @Nullable
    private ConceptionDto conception;

    @NotNull
    private String phoneNumber;

    @Nullable
    @DefaultNull
    private String phoneExtension;

    @Nullable
    @DefaultNull
    private String emailAddress;

    @Nullable
    @DefaultNull
    private String comment;

    @NotNull
    private BigDecimal orderSum;

    @Deprecated
    @Nullable
    @DefaultNull
    private BigDecimal sumToPay;

    @Nullable
    private DeliveryAddressDto address;

    /**
     * Assigned only through DateUtils.copyDateNotNull, both in the full constructor and in
     * setDeliveryDate; the getter returns the stored reference as is.
     */
    @NotNull
    private Date deliveryDate;

    /**
     * Boxed, so null is a third state distinct from false.
     */
    @Nullable
    private Boolean isDeliveryDateSelectedManuallyForExternalOrder;

    @Nullable
    private String deliveryNumber;

    @Nullable
    private CustomerDto customer;

    @Nullable
    private String customerName;

    /**
     * Unlike the final lists below, this list is nullable and replaceable: the setter stores the
     * caller's list reference, so later changes made by the caller show through here.
     */
    @Nullable
    private List<CustomerDto> customersWithOrganizationDetailsInfo;

    /**
     * Starts at 0 and changes only through setRevision. It takes no part in equals, so two
     * instances with the same deliveryId but different revisions compare equal.
     */
    private int revision;

    /**
     * Created by the no-argument constructor, which the full constructor also runs, so it is
     * non-null from construction until setProblem is given null.
     */
    @NotNull
    private DeliveryProblemDto problem;

    @Nullable
    private DeliveryCancelCauseDto deliveryCancelCause;

    @Nullable
    private String deliveryCancelComment;

    @Nullable
    @DefaultNull
    private OrderTypeDto orderType;

    @DefaultBool(false)
    private boolean isSelfService;

    @Nullable
    @DefaultNull
    private UserDto courier;

    /**
     * Written by setExternalCourierService and read by getEcsData; the two accessor names differ
     * but refer to this one field.
     */
    @Nullable
    @DefaultNull
    private DeliveryExternalCourierServiceDataDto ecsData;

    @DefaultBool(false)
    private boolean isCourierSelectedManually;

    @Nullable
    @DefaultNull
    private UserDto deliveryOperator;

    @DefaultNull
    @Deprecated
    @Nullable
    private Date cookingStartedTime;

    /**
     * Timestamps from here on are nullable. Their setters pass the argument through
     * DateUtils.copyDate, while the full constructor uses DateUtils.copyDateNotNull for
     * createdTime.
     */
    @Nullable
    @DefaultNull
    private Date createdTime;

    @Nullable
    @DefaultNull
    private Date confirmTime;

    @DefaultNull
    @Nullable
    private Date printTime;

    @DefaultNull
    @Nullable
    private Date packedTime;

    @DefaultNull
    @Nullable
    private Date cookingFinishTime;

    @DefaultNull
    @Nullable
    private Date sendTime;

    @Nullable
    @DefaultNull
    private Date billTime;

    @DefaultNull
    @Nullable
    private Date actualTime;

    @Nullable
    @DefaultNull
    private Date closeTime;

    @Nullable
    @DefaultNull
    private Date cancelTime;

    @Nullable
    @DefaultNull
    private Date predictedCookingCompleteTime;

    @Nullable
    @DefaultNull
    private Date predictedDeliveryTime;

    @DefaultNull
    @Nullable
    private Date estimatedTimeOfArrival;

    /**
     * Boxed Long, so null means no duration is stored, which is distinct from 0 minutes.
     */
    @DefaultNull
    @Nullable
    private Long deliveryDurationInMinutes;

    @Deprecated
    private boolean isOrderDeleted;

    /**
     * Protected rather than private, so subclasses and classes in this package can read or write
     * it without going through the accessors.
     */
    @DefaultNull
    @Nullable
    protected String sourceKey;

    @DefaultNull
    @Nullable
    private MarketingSourceDto marketingSource;

    /**
     * Starts at 0; setPersonsCount stores any int without a range check.
     */
    private int personsCount;

    private boolean splitBetweenPersons;

    @DefaultNull
    @Nullable
    private OrderLocationDto location;

    @DefaultNull
    @Nullable
    private String zone;

    /**
     * Boxed, so null means the order has no position in a route, which is distinct from index 0.
     */
    @DefaultNull
    @Nullable
    private Integer indexInCourierRoute;

    @DefaultBool(false)
    private boolean isCustomerAuthorizedInIikoBiz;

    private String opinionComment;

    /**
     * Average marks are boxed so null can mean no rating, distinct from 0.0. Nothing in this class
     * derives them from opinionMarks; they are only stored and returned.
     */
    @DefaultNull
    @Nullable
    private Double avgMark;

    @Nullable
    @DefaultNull
    private Double avgCourierMark;

    @Nullable
    @DefaultNull
    private Double avgOperatorMark;

    @DefaultNull
    @Nullable
    private Double avgFoodMark;

    /**
     * Source list for getProducts, which looks up each element's product id on every call.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final List<DeliveryOrderItemDto> deliveryOrderItems = Lists.newArrayList();

    @javax.validation.constraints.NotNull
    @NotNull
    private final List<DeliveryPaymentItemDto> paymentItems = Lists.newArrayList();

    @javax.validation.constraints.NotNull
    @NotNull
    private final List<DeliveryOrderGuestDto> deliveryGuestItems = Lists.newArrayList();

    @javax.validation.constraints.NotNull
    @NotNull
    private final List<DeliveryOrderComboDto> deliveryComboItems = Lists.newArrayList();

    @javax.validation.constraints.NotNull
    @NotNull
    private final List<SurveyItemResponseDto> opinionMarks = Lists.newArrayList();

    @javax.validation.constraints.NotNull
    @NotNull
    private final List<Guid> appliedManualConditions = Lists.newArrayList();

    /**
     * Stored and returned unchanged; nothing in this class computes or compares this hash.
     */
    @DefaultNull
    @Nullable
    private String lastVerifiedDeliveryRestrictionsHash;

    @Nullable
    @DefaultNull
    private Long lastDefaultTerminalDeliveryDurationInMinutes;

    /**
     * Three states: null, true or false. The accessor isAsap returns the boxed value, so callers
     * must handle null before unboxing.
     */
    @DefaultNull
    @Nullable
    private Boolean isAsap;

    @DefaultNull
    @Nullable
    private String iikoCard5Coupon;

    @DefaultNull
    @Nullable
    private Guid referrerId;

    @Nullable
    @DefaultNull
    private String customApiData;

    /**
     * Leaves every reference field except problem and the final lists null, numbers at 0 and
     * booleans false. Callers must set deliveryId, deliveryStatus and the other non-null fields
     * before code that relies on them runs.
     */
    public DeliveryOrderDto() {
        this.problem = new DeliveryProblemDto();
    }

    /**
     * Runs the no-argument constructor first so that problem is in place, then assigns the given
     * values. Fields outside the parameter list keep their defaults: sourceId, courier and every
     * timestamp except createdTime stay null, revision stays 0, flags stay false and lists stay
     * empty.
     */
    public DeliveryOrderDto(@NotNull Guid deliveryId,
                            @NotNull OrderTypeDto orderType,
                            @NotNull DeliveryStatusDto deliveryStatus,
                            @NotNull String phoneNumber,
                            @NotNull BigDecimal orderSum,
                            @NotNull BigDecimal discountOrIncreaseSum,
                            @NotNull DeliveryAddressDto address,
                            @NotNull Date deliveryDate,
                            @NotNull Date createdTime,
                            @Nullable String deliveryNumber, @NotNull CustomerDto customer,
                            @Nullable String iikoCard5Coupon,
                            @Nullable String customApiData) {
        this();

        this.deliveryId = deliveryId;
        this.orderType = orderType;
        this.deliveryStatus = deliveryStatus;
        this.phoneNumber = phoneNumber;
        this.orderSum = orderSum;
        this.discountOrIncreaseSum = discountOrIncreaseSum;
        this.address = address;
        // deliveryDate and createdTime go through the NotNull variant here, in line with the
        // non-null annotation on both parameters.
        this.deliveryDate = DateUtils.copyDateNotNull(deliveryDate);
        this.createdTime = DateUtils.copyDateNotNull(createdTime);
        this.deliveryNumber = deliveryNumber;
        this.customer = customer;
        this.iikoCard5Coupon = iikoCard5Coupon;
        this.customApiData = customApiData;
    }

    /**
     * Equal exactly when the other object has the same runtime class and an equal deliveryId. A
     * subclass instance is never equal to a plain DeliveryOrderDto even with the same id, and
     * every other field, including revision and status, is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeliveryOrderDto that = (DeliveryOrderDto) o;

        if (!deliveryId.equals(that.deliveryId)) return false;

        return true;
    }

    /**
     * Derived only from deliveryId, consistent with equals. Changing deliveryId while the object
     * is in a HashSet or is a HashMap key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return deliveryId.hashCode();
    }

    @Nullable
    public DeliveryCancelCauseDto getDeliveryCancelCause() {
        return deliveryCancelCause;
    }

    public void setDeliveryCancelCause(@Nullable DeliveryCancelCauseDto deliveryCancelCause) {
        this.deliveryCancelCause = deliveryCancelCause;
    }

    @Nullable
    public String getDeliveryCancelComment() {
        return deliveryCancelComment;
    }

    public void setDeliveryCancelComment(@Nullable String deliveryCancelComment) {
        this.deliveryCancelComment = deliveryCancelComment;
    }

    @Nullable
    public ConceptionDto getConception() {
        return conception;
    }

    public void setConception(@Nullable ConceptionDto conception) {
        this.conception = conception;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    @NotNull
    public Guid getDeliveryId() {
        return this.deliveryId;
    }

    public void setDeliveryId(@NotNull Guid deliveryId) {
        this.deliveryId = deliveryId;
    }

    @Nullable
    public Guid getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(@Nullable Guid sourceId) {
        this.sourceId = sourceId;
    }

    @Nullable
    public Guid getMovedToDeliveryId() {
        return movedToDeliveryId;
    }

    public void setMovedToDeliveryId(@Nullable Guid movedToDeliveryId) {
        this.movedToDeliveryId = movedToDeliveryId;
    }

    @Nullable
    public Guid getMovedFromDeliveryId() {
        return movedFromDeliveryId;
    }

    public void setMovedFromDeliveryId(@Nullable Guid movedFromDeliveryId) {
        this.movedFromDeliveryId = movedFromDeliveryId;
    }

    /**
     * Returns the boxed field directly, so an unset flag comes back as null; using the result in a
     * boolean context unboxes it and throws NullPointerException.
     */
    @Nullable
    public Boolean isAsap() {
        return isAsap;
    }

    public void setAsap(@Nullable Boolean asap) {
        isAsap = asap;
    }

    @Nullable
    public Guid getMovedToTerminalGroupId() {
        return movedToTerminalGroupId;
    }

    public void setMovedToTerminalGroupId(@Nullable Guid movedToTerminalGroupId) {
        this.movedToTerminalGroupId = movedToTerminalGroupId;
    }

    @Nullable
    public Guid getMovedFromTerminalGroupId() {
        return movedFromTerminalGroupId;
    }

    public void setMovedFromTerminalGroupId(@Nullable Guid movedFromTerminalGroupId) {
        this.movedFromTerminalGroupId = movedFromTerminalGroupId;
    }

    @Nullable
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@Nullable Guid id) {
        this.orderId = id;
    }

    @NotNull
    public DeliveryStatusDto getDeliveryStatus() {
        return this.deliveryStatus;
    }

    public void setDeliveryStatus(@NotNull DeliveryStatusDto deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    @NotNull
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(@NotNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Nullable
    public String getPhoneExtension() {
        return this.phoneExtension;
    }

    public void setPhoneExtension(@Nullable String phoneExtension) {
        this.phoneExtension = phoneExtension;
    }

    @Nullable
    public String getEmailAddress() {
        return this.emailAddress;
    }

    public void setEmailAddress(@Nullable String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Nullable
    public String getComment() {
        return this.comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @NotNull
    public BigDecimal getOrderSum() {
        return this.orderSum;
    }

    public void setOrderSum(@NotNull BigDecimal orderSum) {
        this.orderSum = orderSum;
    }

    @NotNull
    public BigDecimal getDiscountOrIncreaseSum() {
        return this.discountOrIncreaseSum;
    }

    public void setDiscountOrIncreaseSum(@NotNull BigDecimal discountOrIncreaseSum) {
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }

    @Nullable
    public DeliveryAddressDto getAddress() {
        return this.address;
    }

    public void setAddress(@Nullable DeliveryAddressDto address) {
        this.address = address;
    }

    @NotNull
    public Date getDeliveryDate() {
        return this.deliveryDate;
    }

    /**
     * Uses the non-null copy variant, unlike the nullable time setters below, in keeping with the
     * field's non-null rule.
     */
    public void setDeliveryDate(@NotNull Date deliveryDate) {
        this.deliveryDate = DateUtils.copyDateNotNull(deliveryDate);
    }

    /**
     * Boxed like isAsap, so this may return null and must not be unboxed unchecked.
     */
    @Nullable
    public Boolean isDeliveryDateSelectedManuallyForExternalOrder() {
        return isDeliveryDateSelectedManuallyForExternalOrder;
    }

    public void setDeliveryDateSelectedManuallyForExternalOrder(@Nullable Boolean deliveryDateSelectedManuallyForExternalOrder) {
        isDeliveryDateSelectedManuallyForExternalOrder = deliveryDateSelectedManuallyForExternalOrder;
    }

    @Nullable
    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    public void setDeliveryNumber(@Nullable String deliveryNumber) {
        this.deliveryNumber = deliveryNumber;
    }

    @Nullable
    public CustomerDto getCustomer() {
        return customer;
    }

    public void setCustomer(@Nullable CustomerDto customer) {
        this.customer = customer;
    }

    @Nullable
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(@Nullable String customerName) {
        this.customerName = customerName;
    }

    @Nullable
    public List<CustomerDto> getCustomersWithOrganizationDetailsInfo() {
        return customersWithOrganizationDetailsInfo;
    }

    public void setCustomersWithOrganizationDetailsInfo(@Nullable List<CustomerDto> customersWithOrganizationDetailsInfo) {
        this.customersWithOrganizationDetailsInfo = customersWithOrganizationDetailsInfo;
    }

    /**
     * Returns the live final list, not a copy. Callers add, remove and clear items through it, and
     * getProducts sees those changes on its next call.
     */
    @NotNull
    public List<DeliveryOrderItemDto> getDeliveryOrderItems() {
        return this.deliveryOrderItems;
    }

    @NotNull
    public List<DeliveryPaymentItemDto> getPaymentItems() {
        return this.paymentItems;
    }

    @NotNull
    public List<DeliveryOrderGuestDto> getDeliveryGuestItems() {
        return this.deliveryGuestItems;
    }

    @NotNull
    public DeliveryProblemDto getProblem() {
        return this.problem;
    }

    public void setProblem(@NotNull DeliveryProblemDto problem) {
        this.problem = problem;
    }

    @Nullable
    public OrderTypeDto getOrderType() {
        return this.orderType;
    }

    public void setOrderType(@Nullable OrderTypeDto orderType) {
        this.orderType = orderType;
    }

    public boolean isSelfService() {
        return isSelfService;
    }

    public void setSelfService(boolean selfService) {
        isSelfService = selfService;
    }

    @Nullable
    public UserDto getCourier() {
        return courier;
    }

    public void setCourier(@Nullable UserDto courier) {
        this.courier = courier;
    }

    public boolean isCourierSelectedManually() {
        return isCourierSelectedManually;
    }

    public void setCourierSelectedManually(boolean courierSelectedManually) {
        isCourierSelectedManually = courierSelectedManually;
    }

    /**
     * Time setters from here route their argument through DateUtils.copyDate and accept null,
     * which clears the stored time; getters return the stored reference directly.
     */
    @Nullable
    public Date getSendTime() {
        return this.sendTime;
    }

    public void setSendTime(@Nullable Date sendTime) {
        this.sendTime = DateUtils.copyDate(sendTime);
    }

    @Nullable
    public Date getConfirmTime() {
        return this.confirmTime;
    }

    public void setConfirmTime(@Nullable Date confirmTime) {
        this.confirmTime = DateUtils.copyDate(confirmTime);
    }

    @Nullable
    public Date getPrintTime() {
        return this.printTime;
    }

    public void setPrintTime(@Nullable Date printTime) {
        this.printTime = DateUtils.copyDate(printTime);
    }

    @Nullable
    public Date getPackedTime() {
        return this.packedTime;
    }

    public void setPackedTime(@Nullable Date packedTime) {
        this.packedTime = DateUtils.copyDate(packedTime);
    }

    @Nullable
    public Date getCreatedTime() {
        return this.createdTime;
    }

    /**
     * Accepts null, unlike the constructor path, so createdTime can be cleared after construction.
     */
    public void setCreatedTime(@Nullable Date createdTime) {
        this.createdTime = DateUtils.copyDate(createdTime);
    }

    @Nullable
    public Date getBillTime() {
        return this.billTime;
    }

    public void setBillTime(@Nullable Date billTime) {
        this.billTime = DateUtils.copyDate(billTime);
    }

    @Nullable
    public Date getActualTime() {
        return this.actualTime;
    }

    public void setActualTime(@Nullable Date actualTime) {
        this.actualTime = DateUtils.copyDate(actualTime);
    }

    @Nullable
    public Date getCloseTime() {
        return this.closeTime;
    }

    public void setCloseTime(@Nullable Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    @Nullable
    public Date getCancelTime() {
        return this.cancelTime;
    }

    public void setCancelTime(@Nullable Date cancelTime) {
        this.cancelTime = DateUtils.copyDate(cancelTime);
    }

    @Nullable
    public DeliveryDiscountDto getDiscount() {
        return discount;
    }

    public void setDiscount(@Nullable DeliveryDiscountDto discount) {
        this.discount = discount;
    }

    /**
     * Live list, managed independently of getDiscount and setDiscount.
     */
    @NotNull
    public List<DeliveryDiscountDto> getDiscounts() {
        return this.discounts;
    }

    @Nullable
    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(@Nullable String sourceKey) {
        this.sourceKey = sourceKey;
    }

    @Nullable
    public UserDto getDeliveryOperator() {
        return deliveryOperator;
    }

    public void setDeliveryOperator(@Nullable UserDto deliveryOperator) {
        this.deliveryOperator = deliveryOperator;
    }

    @Nullable
    public MarketingSourceDto getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSourceDto marketingSource) {
        this.marketingSource = marketingSource;
    }

    public int getPersonsCount() {
        return personsCount;
    }

    public void setPersonsCount(int personsCount) {
        this.personsCount = personsCount;
    }

    public boolean isSplitBetweenPersons() {
        return splitBetweenPersons;
    }

    public void setSplitBetweenPersons(boolean splitBetweenPersons) {
        this.splitBetweenPersons = splitBetweenPersons;
    }

    @Nullable
    public OrderLocationDto getLocation() {
        return location;
    }

    public void setLocation(@Nullable OrderLocationDto location) {
        this.location = location;
    }

    @Nullable
    public String getZone() {
        return zone;
    }

    public void setZone(@Nullable String zone) {
        this.zone = zone;
    }

    @Nullable
    public Integer getIndexInCourierRoute() {
        return indexInCourierRoute;
    }

    public void setIndexInCourierRoute(@Nullable Integer indexInCourierRoute) {
        this.indexInCourierRoute = indexInCourierRoute;
    }

    public boolean isCustomerAuthorizedInIikoBiz() {
        return isCustomerAuthorizedInIikoBiz;
    }

    public void setCustomerAuthorizedInIikoBiz(boolean customerAuthorizedInIikoBiz) {
        isCustomerAuthorizedInIikoBiz = customerAuthorizedInIikoBiz;
    }

    @Nullable
    public Long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    public void setDeliveryDurationInMinutes(@Nullable Long deliveryDurationInMinutes) {
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    public boolean isOrderDeleted() {
        return isOrderDeleted;
    }

    public void setOrderDeleted(boolean orderDeleted) {
        isOrderDeleted = orderDeleted;
    }

    @Nullable
    public Date getPredictedDeliveryTime() {
        return predictedDeliveryTime;
    }

    public void setPredictedDeliveryTime(@Nullable Date predictedDeliveryTime) {
        this.predictedDeliveryTime = DateUtils.copyDate(predictedDeliveryTime);
    }

    @Nullable
    public Date getEstimatedTimeOfArrival() {
        return estimatedTimeOfArrival;
    }

    public void setEstimatedTimeOfArrival(@Nullable Date estimatedTimeOfArrival) {
        this.estimatedTimeOfArrival = DateUtils.copyDate(estimatedTimeOfArrival);
    }

    @Nullable
    public Date getPredictedCookingCompleteTime() {
        return predictedCookingCompleteTime;
    }

    public void setPredictedCookingCompleteTime(@Nullable Date predictedCookingCompleteTime) {
        this.predictedCookingCompleteTime = DateUtils.copyDate(predictedCookingCompleteTime);
    }

    @Nullable
    public Double getAvgMark() {
        return avgMark;
    }

    public void setAvgMark(@Nullable Double avgMark) {
        this.avgMark = avgMark;
    }

    @Nullable
    public Double getAvgCourierMark() {
        return this.avgCourierMark;
    }

    public void setAvgCourierMark(@Nullable Double avgCourierMark) {
        this.avgCourierMark = avgCourierMark;
    }

    @Nullable
    public Double getAvgOperatorMark() {
        return this.avgOperatorMark;
    }

    public void setAvgOperatorMark(@Nullable Double avgOperatorMark) {
        this.avgOperatorMark = avgOperatorMark;
    }

    @Nullable
    public Double getAvgFoodMark() {
        return avgFoodMark;
    }

    public void setAvgFoodMark(@Nullable Double avgFoodMark) {
        this.avgFoodMark = avgFoodMark;
    }

    /**
     * True for every status other than UNCONFIRMED, NEW and CANCELLED. For example, NEW gives
     * false and any status outside those three gives true. A null status, as left by the
     * no-argument constructor, also gives true, because each test is a reference comparison that
     * null never matches.
     */
    public boolean mayBeBilled() {
        return deliveryStatus != DeliveryStatusDto.UNCONFIRMED
                && deliveryStatus != DeliveryStatusDto.NEW
                && deliveryStatus != DeliveryStatusDto.CANCELLED;
    }

    /**
     * Fetches the EntityManager from RestoServiceLocator on every call, so it works only where the
     * locator can supply one. It walks the order items in list order, loads each Product by the
     * item's product id and collects the hits into a new HashSet. For example, three items where
     * two share a product id and the third's product is not found give one Product, provided the
     * two lookups return equal objects.
     */
    public Set<Product> getProducts() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        Set<Product> products = Sets.newHashSet();
        for (DeliveryOrderItemDto item : getDeliveryOrderItems()) {
            // item.getProduct() is dereferenced without a check, so every order item must carry a
            // product before this method runs.
            Product product = entityManager.get(Product.class, item.getProduct().getProductId());
            // A null lookup result drops the item. With the contains check and the HashSet,
            // duplicates as judged by Product.equals appear once, and the result keeps no item
            // order.
            if (product != null && !products.contains(product)) {
                products.add(product);
            }
        }

        return products;
    }

    /**
     * Live list; survey answers are added through it and are not reflected in the stored average
     * marks.
     */
    @NotNull
    public List<SurveyItemResponseDto> getOpinionMarks() {
        return opinionMarks;
    }

    public String getOpinionComment() {
        return opinionComment;
    }

    public void setOpinionComment(@Nullable String opinionComment) {
        this.opinionComment = opinionComment;
    }

    @Nullable
    public String getLastVerifiedDeliveryRestrictionsHash() {
        return lastVerifiedDeliveryRestrictionsHash;
    }

    public void setLastVerifiedDeliveryRestrictionsHash(@Nullable String lastVerifiedDeliveryRestrictionsHash) {
        this.lastVerifiedDeliveryRestrictionsHash = lastVerifiedDeliveryRestrictionsHash;
    }

    /**
     * Although the parameter is named deliveryDurationInMinutes, this writes
     * lastDefaultTerminalDeliveryDurationInMinutes and leaves the deliveryDurationInMinutes field
     * untouched.
     */
    public void setLastDefaultTerminalDeliveryDurationInMinutes(@Nullable Long deliveryDurationInMinutes) {
        this.lastDefaultTerminalDeliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    @Nullable
    public Long getLastDefaultTerminalDeliveryDurationInMinutes() {
        return lastDefaultTerminalDeliveryDurationInMinutes;
    }

    @Nullable
    public Date getCookingFinishTime() {
        return cookingFinishTime;
    }

    public void setCookingFinishTime(@Nullable Date cookingFinishTime) {
        this.cookingFinishTime = DateUtils.copyDate(cookingFinishTime);
    }

    /**
     * Live final list of combo entries, changed in place by callers like the other item lists.
     */
    @NotNull
    public List<DeliveryOrderComboDto> getDeliveryComboItems() {
        return this.deliveryComboItems;
    }

    /**
     * Live list of Guids; nothing here prevents the same condition id from being added twice.
     */
    @NotNull
    public List<Guid> getAppliedManualConditions() {
        return this.appliedManualConditions;
    }

    @Nullable
    public String getIikoCard5Coupon() {
        return iikoCard5Coupon;
    }

    @Nullable
    public Guid getReferrerId() {
        return referrerId;
    }

    public void setIikoCard5Coupon(@Nullable String iikoCard5Coupon) {
        this.iikoCard5Coupon = iikoCard5Coupon;
    }

    public void setReferrerId(@Nullable Guid referrerId) {
        this.referrerId = referrerId;
    }

    @Nullable
    public String getCustomApiData() {
        return customApiData;
    }

    public void setCustomApiData(@Nullable String customApiData) {
        this.customApiData = customApiData;
    }

    @Nullable
    public DeliveryExternalCourierServiceDataDto getEcsData() {
        return ecsData;
    }

    /**
     * Stores into ecsData, the field returned by getEcsData; no setter named setEcsData exists, so
     * this is the only way to assign it.
     */
    public void setExternalCourierService(@Nullable DeliveryExternalCourierServiceDataDto externalCourierServiceHolder) {
        this.ecsData = externalCourierServiceHolder;
    }
}
