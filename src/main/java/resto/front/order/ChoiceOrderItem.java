/*
 * Represents one choice attached to an order item. It takes dish, amount and price handling from
 * OrderEntry, keeps a back reference to its parent item, and tracks deletion with its own boolean
 * flag instead of a status. The parent item creates its choices, marks them deleted and restores
 * them. The parent reference is what isRequired and the cooking place fallback read.
 */
package resto.front.order;

import org.apache.commons.beanutils.BeanPredicate;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;

import resto.back.store.Product;
import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Выбор для {@link OrderItem позиции заказа}. Трактуется как часть позиции заказа, может входить в нее, может
 * удаляться из нее.
 */
@DataClass
public class ChoiceOrderItem extends OrderEntry implements Cloneable {

    /**
     * Удален ли выбор.
     */
    private boolean deleted = false;

    /**
     * Позиция заказа, в состав которой входит выбор.
     */
    private OrderItem parent;

    /**
     * Конструктор для Hibernate.
     * 
     */
    protected ChoiceOrderItem() {
    }

    /**
     * Создает выбор по блюду, без указания позиции, в которой он состоит.
     * 
     * @param dish блюдо выбора
     */
    public ChoiceOrderItem(Product dish) {
        // Gets a fresh id from Guid.next() and leaves parent null, so isRequired returns false for
        // a choice built this way.
        super(Guid.next(), dish);
    }

    /**
     * Создает выбор по блюду, с указанием позиции, в которой он состоит.
     * 
     * @param dish блюдо выбора
     * @param id идентификатор выбор
     * @param parent позиция, в которой он состоит
     */
    public ChoiceOrderItem(Product dish, Guid id, OrderItem parent) {
        super(id, dish);
        this.parent = parent;
    }


    @Override
    public ChoiceOrderItem deepClone(Guid newId) {
        // Adds no handling of its own; it only casts the inherited result to this type.
        return (ChoiceOrderItem) super.deepClone(newId);
    }

    /**
     * Помечает выбор удаленным, запоминает метод удаления.
     */
    public void markDeleted(OrderDeletionMethod method) {
        // The inherited setDeleted throws when isDeleted is already true, and isDeleted reads the
        // flag set below. So the method must be stored before the flag is raised, and a second
        // call fails.
        super.setDeleted(method);
        deleted = true;
    }

    /**
     * Отменяет удаление, убирает признак удаления.
     */
    public void undoDeletion() {
        delMethod = null;
        deleted = false;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean shouldWriteoff() {
        // An undeleted choice is always written off. A deleted one is written off only when its
        // deletion method asks for it, and a deleted choice without a method is not.
        return !deleted || (delMethod != null && delMethod.isShouldWriteoff());
    }

    /**
     * Возвращает <tt>true</tt>, если выбор является требуемым (согласно модификаторам блюда родителя).
     * 
     * @return требуем ли выбор
     */
    @SuppressWarnings("unchecked")
    public boolean isRequired() {
        // Searches the parent dish's modifiers for one whose modifier property equals this
        // choice's dish and whose required property is true. With no parent the answer is false
        // without searching.
        return parent != null && CollectionUtils.exists(parent.getDish().getModifiers(), PredicateUtils
                .andPredicate(new BeanPredicate("modifier", PredicateUtils.equalPredicate(getDish())),
                        new BeanPredicate("required", PredicateUtils.equalPredicate(true))));
    }

    /**
     * Возвращает позицию заказа, в которой состоит данный выбор.
     * 
     * @return позиция, в которой состоит выбор
     */
    public OrderItem getParent() {
        return parent;
    }

    @Override
    public CookingPlaceType getCookingPlaceType() {
        // Reaching the fallback below needs a parent, since the parent reference is read there
        // without a null check.
        final CookingPlaceType placeType = getDish().getCookingPlaceType();
        // если не смогли получить тип кухоного места блюда, то получаем его с
        // его родителя(пример: колбаса + сыр + майонез (все в виде выбора))
        if (placeType != null) {
            return placeType;
        }
        // В противном случае вернем его у его настоящгего родителя
        return this.parent.getCookingPlaceType();
    }

    @Override
    protected String toStringOverride() {
        return "ChoiceOrderItem[" + getId() + "," + getDish() + "," + getAmount() + ", deleted:" + deleted + "]";
    }
}
