/*
 * Carries one order payment event (session, order, storno and delivery flags, open and close
 * times, waiter and its own id) as a mutable holder behind CalculationOrderPaymentEvent. It is
 * built whole by the eight-argument constructor, or built empty and then filled through setters.
 * Order id and id are the only checked fields: they are rejected as null on input and raise
 * IllegalStateException if still null when read. The private reportNull helper maps each
 * check's index to the matching message and exception.
 */
package resto.incentive.context;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public class SimpleCalculationOrderPaymentEvent implements CalculationOrderPaymentEvent {
    private Guid sessionId;
    @NotNull
    private Guid orderId;
    /**
     * Both boolean flags are primitives and read as false after the no-argument constructor.
     */
    private boolean storned;
    private Date closeTime;
    private boolean delivery;
    private Date openTime;
    private Guid waiterId;
    @NotNull
    private Guid id;

    /**
     * Leaves orderId and id null, so getOrderId and getId throw until setOrderId and setId have
     * been called.
     */
    public SimpleCalculationOrderPaymentEvent() {
    }

    /**
     * Both checks run before any assignment, so a null order id or id throws
     * IllegalArgumentException before any field is set.
     */
    public SimpleCalculationOrderPaymentEvent(Guid sessionId, @NotNull Guid orderId, boolean storned, Date closeTime, boolean delivery, Date openTime, Guid waiterId, @NotNull Guid id) {
        if (orderId == null) {
            // Index 0 yields "Argument for @NotNull parameter 'orderId' of
            // resto/incentive/context/SimpleCalculationOrderPaymentEvent.<init> must not be null".
            reportNull(0);
        }
        if (id == null) {
            reportNull(1);
        }
        this.sessionId = sessionId;
        this.orderId = orderId;
        this.storned = storned;
        this.closeTime = closeTime;
        this.delivery = delivery;
        this.openTime = openTime;
        this.waiterId = waiterId;
        this.id = id;
    }

    @Override
    @NotNull
    public Guid getOrderId() {
        Guid result = orderId;
        // Index 2 throws IllegalStateException with "@NotNull method
        // resto/incentive/context/SimpleCalculationOrderPaymentEvent.getOrderId must not return
        // null".
        if (result == null) reportNull(2);
        return result;
    }

    public void setOrderId(@NotNull Guid orderId) {
        if (orderId == null) {
            // Index 3 takes the default "orderId" for slot 0 and "setOrderId" for slot 2.
            reportNull(3);
        }
        this.orderId = orderId;
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isStorned() {
        return storned;
    }

    public void setStorned(boolean storned) {
        this.storned = storned;
    }

    @Override
    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = closeTime;
    }

    @Override
    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    @Override
    public Date getOpenTime() {
        return openTime;
    }

    public void setOpenTime(Date openTime) {
        this.openTime = openTime;
    }

    @Override
    public Guid getWaiterId() {
        return waiterId;
    }

    public void setWaiterId(Guid waiterId) {
        this.waiterId = waiterId;
    }

    @Override
    @NotNull
    public Guid getId() {
        Guid result = id;
        if (result == null) reportNull(4);
        return result;
    }

    public void setId(@NotNull Guid id) {
        if (id == null) {
            reportNull(5);
        }
        this.id = id;
    }

    // Throws for a violated @NotNull contract; indexes 2 and 4 are getters, the rest are parameters.
    private static void reportNull(int index) {
        Object[] args;
        Object[] formatArgs;
        String template;
        // Indexes 2 and 4 are the getter checks and get the two-slot return-value template; all
        // others get the three-slot parameter template.
        switch (index) {
            case 2:
            case 4: {
                template = "@NotNull method %s.%s must not return null";
                break;
            }
            default: {
                template = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
            }
        }
        switch (index) {
            case 2:
            case 4: {
                args = new Object[2];
                break;
            }
            default: {
                args = new Object[3];
            }
        }
        // Indexes 1 and 5 name id, the default covers 0 and 3, which both name orderId, and 2 and
        // 4 put the class path first.
        switch (index) {
            case 1:
            case 5: {
                formatArgs = args;
                args[0] = "id";
                break;
            }
            case 2:
            case 4: {
                formatArgs = args;
                args[0] = "resto/incentive/context/SimpleCalculationOrderPaymentEvent";
                break;
            }
            default: {
                formatArgs = args;
                args[0] = "orderId";
            }
        }
        switch (index) {
            case 2: {
                args[1] = "getOrderId";
                break;
            }
            case 4: {
                args[1] = "getId";
                break;
            }
            default: {
                args[1] = "resto/incentive/context/SimpleCalculationOrderPaymentEvent";
            }
        }
        // Only parameter indexes fill slot 2; 0 and 1 default to "<init>" because they come from
        // the constructor.
        switch (index) {
            case 2:
            case 4: {
                break;
            }
            case 3: {
                args[2] = "setOrderId";
                break;
            }
            case 5: {
                args[2] = "setId";
                break;
            }
            default: {
                args[2] = "<init>";
            }
        }
        String message = String.format(template, formatArgs);
        // Getter indexes throw IllegalStateException; all others fall through to
        // IllegalArgumentException.
        switch (index) {
            case 2:
            case 4: {
                throw new IllegalStateException(message);
            }
        }
        throw new IllegalArgumentException(message);
    }
}
