/*
 * A delivery order entity stored in the shared AbstractDeliveryOrder hierarchy under its own
 * discriminator, which adds a way to copy an order under new ids. cloneWithNewId deep-copies the
 * order and empties the copy's child collections. It then re-adds fresh copies of guests, combos,
 * payments, discounts, live items and applied conditions, each pointed back at the copy. Guest and
 * combo ids are mapped from old to new so that copied items can be re-linked, and guests left
 * without items are dropped. Finally, address line1 may be moved into the additional info.
 */
package resto.delivery.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.paymentitem.noncash.iikoNet.IikoNetDeliveryPaymentItem;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.front.address.DeliveryAddress;
import resto.front.address.dao.StreetDao;
import resto.front.address.helper.Line1AddressingSystemHelper;
import resto.front.customer.Customer;
import resto.front.delivery.DeliveryStatus;

@Entity
@DiscriminatorValue("DO")
@Access(AccessType.FIELD)
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class DeliveryOrder extends AbstractDeliveryOrder {

    /**
     * Every value goes straight to AbstractDeliveryOrder; this subclass declares no state of its
     * own.
     */
    public DeliveryOrder(@NotNull Guid id, @Nullable Customer customer, @NotNull OrderType orderType, @NotNull DeliveryStatus deliveryStatus,
                         @NotNull String phoneNumber, @NotNull BigDecimal orderSum, @NotNull DeliveryAddress address,
                         @NotNull Date deliveryDate, @NotNull Date createdTime, @NotNull String deliveryNumber,
                         @Nullable String iikoCard5Coupon, @Nullable String customApiData, @Nullable Guid referrerId) {
        super(id, customer, orderType, deliveryStatus, phoneNumber, orderSum, address, deliveryDate, createdTime, deliveryNumber, iikoCard5Coupon, customApiData, referrerId);
    }

    //CheckStyle: skip
    public DeliveryOrder() {
        // Required for Hibernate
    }

    /**
     * Создает копию заказа с новым id.
     * Удаленные позиции и модификаторы, а также оплаты iikoNet не копируются.
     */
    public DeliveryOrder cloneWithNewId() {
        // The whole order is cloned first so that its own fields carry over. The child collections
        // are then emptied so each kind of child can be rebuilt below under the copy's own rules:
        // deleted items are skipped, IikoNet payments are dropped, and guest and combo ids are
        // remapped.
        DeliveryOrder clone = EntityUtil.deepCloneWithNewIds(this);

        clone.getItems().clear(); // Позиции копируются ниже отдельно
        clone.getPaymentItems().clear(); // и оплаты
        clone.getGuests().clear(); // и гости
        clone.getCombos().clear(); // и комбо
        clone.getDiscounts().clear(); // и скидки
        // Applied conditions are rebuilt further down from their condition ids alone.
        clone.getAppliedManualConditions().clear();

        // клонируем гостей
        Map<Guid, Guid> oldToNewGuests = new HashMap<>();
        // теперь клонированный заказ не указывает на оригинальных гостей и позиции,
        // а клонированные гости не указывают на клонированные позиции и заказ
        for (DeliveryOrderGuest guest : getGuests()) {
            // Each guest copy gets a new id, and items store guests only as a plain Guid, so the
            // old-to-new entry recorded below is what lets items be re-linked later.
            DeliveryOrderGuest clonedGuest = EntityUtil.deepCloneWithNewIds(guest);
            clonedGuest.setDeliveryOrder(clone);
            clone.getGuests().add(clonedGuest);

            // также сохраняем соответствие оригинального id и клонированного
            oldToNewGuests.put(guest.getId(), clonedGuest.getId());
        }

        //дублируем информацию о комбо
        Map<Guid, Guid> oldToNewCombos = new HashMap<>();
        for (DeliveryOrderComboInfo combo : getCombos()) {
            // Combos follow the same pattern as guests: the old-to-new id map is used to remap
            // each item's comboId.
            DeliveryOrderComboInfo clonedCombo = EntityUtil.deepCloneWithNewIds(combo);
            clonedCombo.setDeliveryOrder(clone);
            clone.getCombos().add(clonedCombo);

            oldToNewCombos.put(combo.getId(), clonedCombo.getId());
        }

        //восстанавливаем оплаты: все, кроме iikoNet
        for(DeliveryPaymentItem paymentItem : getPaymentItems()){
            // Payments of type IikoNetDeliveryPaymentItem are left behind. For example, an order
            // paid partly in cash and partly through IikoNet yields a copy that holds only the
            // cash payment.
            boolean excludePaymentItemFromMoving =
                    paymentItem instanceof IikoNetDeliveryPaymentItem;

            if(!excludePaymentItemFromMoving) {
                DeliveryPaymentItem clonedPaymentItem = EntityUtil.deepCloneWithNewIds(paymentItem);
                clonedPaymentItem.setDeliveryOrder(clone);
                clone.getPaymentItems().add(clonedPaymentItem);
            }
        }

        //Восстанавливаем скидки
        for(DeliveryDiscount discount : getDiscounts()){
            // Every discount is copied, with no filtering.
            DeliveryDiscount clonedDiscount = EntityUtil.deepCloneWithNewIds(discount);
            clonedDiscount.setDeliveryOrder(clone);
            clone.getDiscounts().add(clonedDiscount);
        }

        // клонируем позиции заказа
        for (DeliveryOrderItem item : getItems()) {
            // Deleted items are not copied at all, so their guests may end up unreferenced and be
            // pruned below.
            if (item.isDeleted()) {
                continue;
            }

            DeliveryOrderItem clonedItem = EntityUtil.deepCloneWithNewIds(item);
            // Deleted modifiers are stripped from the copy, while live ones keep their cloned
            // state.
            clonedItem.getModifiers().removeIf(DeliveryOrderItemModifier::isDeleted);
            clonedItem.setStatus(DeliveryOrderItemStatus.ADDED);//  в любом случае позиция вновь добавляется
            clonedItem.setWaiter(null); // При клонировании официант в позиции не сохраняется
            clonedItem.setDeliveryOrder(clone);
            // If the item's guest id is null or belongs to no copied guest, the map lookup yields
            // null and the copy gets no guest.
            Guid clonedGuestId = oldToNewGuests.get(item.getGuestId());
            clonedItem.setGuestId(clonedGuestId); // привязываем позицию к клонированному гостю

            // Items without a combo keep a null comboId; an id missing from the combo map also
            // becomes null.
            if (item.getComboId() != null) {
                clonedItem.setComboId(oldToNewCombos.get(item.getComboId()));
            }
            // All items must be added before the guest pruning that follows, because that step
            // keeps only guests whose id some copied item uses.
            clone.getItems().add(clonedItem);
        }

        //Удалим гостей, на которых не ссылается ни одна позиция
        clone.getGuests().removeIf(g ->
                !clone.getItems().stream().anyMatch(i -> Objects.equals(i.getGuestId(), g.getId()))
        );

        // Клонируем примененные к заказу доп. признаки
        for (AppliedManualCondition appliedCondition : getAppliedManualConditions()) {
            // A fresh condition is built from the id alone, so nothing else from the original
            // condition is carried over.
            clone.getAppliedManualConditions().add(new AppliedManualCondition(appliedCondition.getConditionId()));
        }

        // Если терминал не поддерживает line1/line2, а улица пустая, переносим line1 в доп. информацию адреса
        if (deliveryTerminal != null && !deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.ADDRESSLINE1LINE2) && !clone.isSelfService()) {
            // The check uses this order's terminal but the copy's self-service flag. The rewrite
            // runs only when the terminal exists, lacks ADDRESSLINE1LINE2 support, and the order
            // is not self-service.
            final DeliveryAddress cloneAddress = clone.getAddress();
            final StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
            // The street is matched by id against the record StreetDao treats as the empty street.
            // The copy's address must therefore have a non-null street.
            final Guid emptyStreetId = streetDao.getEmptyStreet().getId();
            final Guid cloneStreetId = clone.getAddress().getStreet().getId();
            if (cloneStreetId.equals(emptyStreetId)) {
                final String line1 = cloneAddress.getLine1();
                final String additionalInfo = cloneAddress.getAdditionalInfo();
                // The helper combines line1 with the existing additional info, passing 500 as its
                // third argument.
                final String newAdditionalInfo = Line1AddressingSystemHelper.injectLine1IntoAdditionalInfo(
                        line1,
                        additionalInfo,
                        500
                );

                cloneAddress.setAdditionalInfo(newAdditionalInfo);
                // The mutated address object is set back on the copy explicitly.
                clone.setAddress(cloneAddress);
            }
        }

        return clone;
    }

}
