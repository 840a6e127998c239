/*
 * Maps a delivery order to the status shown for it and ranks each value by an order number so
 * statuses can be compared. getDeliveryOrderDisplayStatus passes most delivery statuses through
 * one-to-one, but splits NEW into NEW, COOKING_STARTED and COOKING_COMPLETED based on the kitchen
 * status of the order's items. isBefore and isClosed then work on the value it returns.
 */
package resto.iikonet.orders;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemStatus;
import resto.front.delivery.DeliveryStatus;
import resto.localization.enums.LocalizableName;
import resto.utils.exceptions.EnumNotImplementedException;

public enum DeliveryOrderDisplayStatus implements Comparable<DeliveryOrderDisplayStatus>, LocalizableName {
    UNCONFIRMED                   (1),
    NEW                           (2),
    COOKING_STARTED               (4),
    COOKING_COMPLETED             (5),
    WAITING                       (6),
    ON_WAY                        (7),
    DELIVERED                     (9),
    CLOSED                        (11),
    CANCELED                      (12);

    /**
     * Rank used by isBefore; the numbers rise in declaration order but are not consecutive, so
     * only their relative size matters.
     */
    private final int order;

    /**
     * Builds a new mutable list on every call, in declaration order, so one caller's changes never
     * reach another.
     */
    public static Collection<DeliveryOrderDisplayStatus> getValues(){
        return  Lists.newArrayList(
                UNCONFIRMED,
                NEW,
                COOKING_STARTED,
                COOKING_COMPLETED,
                WAITING,
                ON_WAY,
                DELIVERED,
                CLOSED,
                CANCELED
        );
    }

    DeliveryOrderDisplayStatus(int order){
        this.order = order;
    }

    /**
     * True only when this status ranks strictly lower, e.g. NEW.isBefore(WAITING) compares 2 < 6
     * and gives true, while a status compared with itself gives false.
     */
    public boolean isBefore(@NotNull DeliveryOrderDisplayStatus displayStatus){
        return this.getOrder() < displayStatus.getOrder();
    }

    /**
     * Only the two final states count; DELIVERED is not treated as closed.
     */
    public boolean isClosed(){
        return this == DeliveryOrderDisplayStatus.CLOSED ||  this == DeliveryOrderDisplayStatus.CANCELED;
    }

    public static DeliveryOrderDisplayStatus getDeliveryOrderDisplayStatus(@NotNull DeliveryOrder order) {
        if (order.getDeliveryStatus() == DeliveryStatus.UNCONFIRMED) {
            return DeliveryOrderDisplayStatus.UNCONFIRMED;
        }
        else if (order.getDeliveryStatus() == DeliveryStatus.NEW) {
            // Started turns true once any live item has reached the kitchen; completed starts true
            // and is cleared by any live item that is neither COOKING_COMPLETED nor SERVED.
            boolean isCookingStarted = false;
            boolean isCookingCompleted = true;

            // An order with no items stays NEW. If items exist but all are deleted, the loop skips
            // every one, completed stays true and the result is COOKING_COMPLETED.
            if (order.getItems().isEmpty()) {
                isCookingCompleted = false;
            } else {
                for (DeliveryOrderItem orderItem : order.getItems()) {
                    if (orderItem.isDeleted())  {
                        continue;
                    }

                    if (orderItem.getStatus() == DeliveryOrderItemStatus.COOKING_STARTED || orderItem.getStatus() == DeliveryOrderItemStatus.COOKING_COMPLETED || orderItem.getStatus() == DeliveryOrderItemStatus.SERVED) {
                        isCookingStarted = true;
                    }

                    if (orderItem.getStatus() != DeliveryOrderItemStatus.COOKING_COMPLETED && orderItem.getStatus() != DeliveryOrderItemStatus.SERVED) {
                        isCookingCompleted = false;
                    }
                }
            }

            // Completed wins over started: items COOKING_COMPLETED and SERVED give
            // COOKING_COMPLETED, while COOKING_STARTED plus an item not yet started gives
            // COOKING_STARTED.
            if (isCookingCompleted) {
                return DeliveryOrderDisplayStatus.COOKING_COMPLETED;
            } else if (isCookingStarted) {
                return DeliveryOrderDisplayStatus.COOKING_STARTED;
            } else {
                return DeliveryOrderDisplayStatus.NEW;
            }
        } else if (order.getDeliveryStatus() == DeliveryStatus.WAITING) {
            return DeliveryOrderDisplayStatus.WAITING;
        } else if (order.getDeliveryStatus() == DeliveryStatus.ON_WAY) {
            return DeliveryOrderDisplayStatus.ON_WAY;
        } else if (order.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
            return DeliveryOrderDisplayStatus.DELIVERED;
        } else if (order.getDeliveryStatus() == DeliveryStatus.CLOSED) {
            return DeliveryOrderDisplayStatus.CLOSED;
        } else if (order.getDeliveryStatus() == DeliveryStatus.CANCELLED) {
            return DeliveryOrderDisplayStatus.CANCELED;
        }

        // Reached for any delivery status not matched above, including null.
        throw new EnumNotImplementedException(order.getDeliveryStatus());
    }

    public int getOrder() {
        return order;
    }
}
