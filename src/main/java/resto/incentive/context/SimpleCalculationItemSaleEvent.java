/*
 * Holds one sold order item as a mutable value for incentive calculation and exposes it through
 * the CalculationItemSaleEvent getters. It is filled either by the thirteen-argument constructor
 * or by the no-argument constructor followed by setters; in the second case the getters backed by
 * @NotNull fields throw until those fields are set. Null checks sit on the way in (constructor and
 * most setters throw IllegalArgumentException) and on the way out (getters throw
 * IllegalStateException). Each check passes a fixed index to the private reportNull helper,
 * which picks the message and the exception type.
 */
package resto.incentive.context;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.DishDeletionStatus;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;

public class SimpleCalculationItemSaleEvent implements CalculationItemSaleEvent {
    /**
     * May stay null; getSessionId returns it without any check.
     */
    @Nullable
    private Guid sessionId;
    private Guid orderId;
    @NotNull
    private BigDecimal dishDiscountSum;
    @NotNull
    private BigDecimal dishAmount;
    /**
     * The constructor stores this as given; setId rejects null and getId throws
     * IllegalStateException while it is still null.
     */
    @NotNull
    private Guid id;
    private Date printTime;
    /**
     * Required: the constructor, setDeletedWithWriteoff and getDeletedWithWriteoff each check it
     * for null.
     */
    @NotNull
    private DishDeletionStatus deletedWithWriteoff;
    @Nullable
    private Guid waiterId;
    private Guid cookingPlaceTypeId;
    @Nullable
    private Guid conceptionId;
    private Guid restaurantSectionId;
    @NotNull
    private Product dishInfo;
    private DepartmentEntity department;

    /**
     * All four null checks run before any field is assigned, so a null discount sum, dish info,
     * amount or deletion status throws IllegalArgumentException and leaves no state recorded;
     * every other argument, including id, is stored as given.
     */
    public SimpleCalculationItemSaleEvent(Guid sessionId, Guid orderId, @NotNull BigDecimal dishDiscountSum, @NotNull Product dishInfo, @NotNull BigDecimal dishAmount, Guid id, DepartmentEntity department, Date printTime, @NotNull DishDeletionStatus deletedWithWriteoff, Guid restaurantSectionId, @Nullable Guid waiterId, @Nullable Guid conceptionId, Guid cookingPlaceTypeId) {
        if (dishDiscountSum == null) {
            // Index 0 yields "Argument for @NotNull parameter 'dishDiscountSum' of
            // resto/incentive/context/SimpleCalculationItemSaleEvent.<init> must not be null".
            reportNull(0);
        }
        if (dishInfo == null) {
            reportNull(1);
        }
        if (dishAmount == null) {
            reportNull(2);
        }
        if (deletedWithWriteoff == null) {
            reportNull(3);
        }
        this.sessionId = sessionId;
        this.orderId = orderId;
        this.dishDiscountSum = dishDiscountSum;
        this.cookingPlaceTypeId = cookingPlaceTypeId;
        this.dishInfo = dishInfo;
        this.dishAmount = dishAmount;
        this.id = id;
        this.department = department;
        this.printTime = printTime;
        this.deletedWithWriteoff = deletedWithWriteoff;
        this.restaurantSectionId = restaurantSectionId;
        this.waiterId = waiterId;
        this.conceptionId = conceptionId;
    }

    /**
     * Leaves every field null, so getOrderId, getDishDiscountSum, getDishInfo, getDishAmount,
     * getId and getDeletedWithWriteoff throw until the matching setter has run.
     */
    public SimpleCalculationItemSaleEvent() {
    }

    @Nullable
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(@Nullable Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    @NotNull
    public Guid getOrderId() {
        // Reading the field into a local first means the value that is checked is exactly the
        // value returned.
        Guid result = orderId;
        // Index 4 throws IllegalStateException with "@NotNull method
        // resto/incentive/context/SimpleCalculationItemSaleEvent.getOrderId must not return null".
        if (result == null) reportNull(4);
        return result;
    }

    /**
     * Accepts null; the failure only shows up later, when getOrderId is called.
     */
    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    @Override
    @NotNull
    public BigDecimal getDishDiscountSum() {
        BigDecimal result = dishDiscountSum;
        if (result == null) reportNull(5);
        return result;
    }

    public void setDishDiscountSum(@NotNull BigDecimal dishDiscountSum) {
        if (dishDiscountSum == null) {
            // Index 6 yields "Argument for @NotNull parameter 'dishDiscountSum' of
            // resto/incentive/context/SimpleCalculationItemSaleEvent.setDishDiscountSum must not
            // be null" as an IllegalArgumentException.
            reportNull(6);
        }
        this.dishDiscountSum = dishDiscountSum;
    }

    @Override
    @NotNull
    public Product getDishInfo() {
        Product result = dishInfo;
        if (result == null) reportNull(7);
        return result;
    }

    public void setDishInfo(@NotNull Product dishInfo) {
        if (dishInfo == null) {
            reportNull(8);
        }
        this.dishInfo = dishInfo;
    }

    @Override
    @NotNull
    public BigDecimal getDishAmount() {
        BigDecimal result = dishAmount;
        if (result == null) reportNull(9);
        return result;
    }

    public void setDishAmount(@NotNull BigDecimal dishAmount) {
        if (dishAmount == null) {
            reportNull(10);
        }
        this.dishAmount = dishAmount;
    }

    @Override
    @NotNull
    public Guid getId() {
        Guid result = id;
        if (result == null) reportNull(11);
        return result;
    }

    public void setId(@NotNull Guid id) {
        if (id == null) {
            // Index 12 names parameter 'id' of setId; this is the only place a null id is rejected
            // on input.
            reportNull(12);
        }
        this.id = id;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentEntity store) {
        this.department = store;
    }

    @Override
    public Date getPrintTime() {
        return printTime;
    }

    public void setPrintTime(Date printTime) {
        this.printTime = printTime;
    }

    @Override
    @NotNull
    public DishDeletionStatus getDeletedWithWriteoff() {
        DishDeletionStatus result = deletedWithWriteoff;
        // Index 13 is the last getter index and produces the getDeletedWithWriteoff return-value
        // message.
        if (result == null) reportNull(13);
        return result;
    }

    public void setDeletedWithWriteoff(@NotNull DishDeletionStatus deletedWithWriteoff) {
        if (deletedWithWriteoff == null) {
            reportNull(14);
        }
        this.deletedWithWriteoff = deletedWithWriteoff;
    }

    @Override
    public Guid getRestaurantSectionId() {
        return restaurantSectionId;
    }

    public void setRestaurantSectionId(Guid restaurantSectionId) {
        this.restaurantSectionId = restaurantSectionId;
    }

    @Nullable
    @Override
    public Guid getWaiterId() {
        return waiterId;
    }

    public void setWaiterId(@Nullable Guid waiterId) {
        this.waiterId = waiterId;
    }

    @Nullable
    @Override
    public Guid getConceptionId() {
        return conceptionId;
    }

    public void setConceptionId(@Nullable Guid conceptionId) {
        this.conceptionId = conceptionId;
    }

    @Override
    public Guid getCookingPlaceTypeId() {
        return cookingPlaceTypeId;
    }

    public void setCookingPlaceTypeId(Guid cookingPlaceTypeId) {
        this.cookingPlaceTypeId = cookingPlaceTypeId;
    }

    // Throws for a violated @NotNull contract; even indexes among 4..13 are getters, the rest are parameters.
    private static void reportNull(int index) {
        Object[] args;
        Object[] formatArgs;
        String template;
        // The first two switches separate getter indexes 4, 5, 7, 9, 11 and 13, which get the
        // return-value template with two slots, from all other indexes, which get the parameter
        // template with three slots.
        switch (index) {
            case 4:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13: {
                template = "@NotNull method %s.%s must not return null";
                break;
            }
            default: {
                template = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
            }
        }
        switch (index) {
            case 4:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13: {
                args = new Object[2];
                break;
            }
            default: {
                args = new Object[3];
            }
        }
        // Slot 0 holds the parameter name for parameter indexes and the class path for getter
        // indexes; the default branch serves indexes 0 and 6, which both concern dishDiscountSum.
        switch (index) {
            case 1: {
                formatArgs = args;
                args[0] = "dishInfo";
                break;
            }
            case 2: {
                formatArgs = args;
                args[0] = "dishAmount";
                break;
            }
            case 3: {
                formatArgs = args;
                args[0] = "deletedWithWriteoff";
                break;
            }
            case 8: {
                formatArgs = args;
                args[0] = "dishInfo";
                break;
            }
            case 4: 
            case 5: 
            case 7: 
            case 9: 
            case 11: 
            case 13: {
                formatArgs = args;
                args[0] = "resto/incentive/context/SimpleCalculationItemSaleEvent";
                break;
            }
            case 10: {
                formatArgs = args;
                args[0] = "dishAmount";
                break;
            }
            case 12: {
                formatArgs = args;
                args[0] = "id";
                break;
            }
            case 14: {
                formatArgs = args;
                args[0] = "deletedWithWriteoff";
                break;
            }
            default: {
                formatArgs = args;
                args[0] = "dishDiscountSum";
            }
        }
        // Slot 1 is the getter's name for getter indexes and the class path for everything else,
        // matching the order of the two templates.
        switch (index) {
            case 4: {
                args[1] = "getOrderId";
                break;
            }
            case 5: {
                args[1] = "getDishDiscountSum";
                break;
            }
            case 7: {
                args[1] = "getDishInfo";
                break;
            }
            case 9: {
                args[1] = "getDishAmount";
                break;
            }
            case 11: {
                args[1] = "getId";
                break;
            }
            case 13: {
                args[1] = "getDeletedWithWriteoff";
                break;
            }
            default: {
                args[1] = "resto/incentive/context/SimpleCalculationItemSaleEvent";
            }
        }
        // Slot 2 exists only in the three-slot array, so getter indexes skip it; constructor
        // indexes 0 to 3 fall to the default "<init>".
        switch (index) {
            case 4: 
            case 5: 
            case 7: 
            case 9: 
            case 11: 
            case 13: {
                break;
            }
            case 6: {
                args[2] = "setDishDiscountSum";
                break;
            }
            case 8: {
                args[2] = "setDishInfo";
                break;
            }
            case 10: {
                args[2] = "setDishAmount";
                break;
            }
            case 12: {
                args[2] = "setId";
                break;
            }
            case 14: {
                args[2] = "setDeletedWithWriteoff";
                break;
            }
            default: {
                args[2] = "<init>";
            }
        }
        String message = String.format(template, formatArgs);
        // Getter indexes throw IllegalStateException; every other index falls through to
        // IllegalArgumentException.
        switch (index) {
            case 4: 
            case 5: 
            case 7: 
            case 9: 
            case 11: 
            case 13: {
                throw new IllegalStateException(message);
            }
        }
        throw new IllegalArgumentException(message);
    }
}
