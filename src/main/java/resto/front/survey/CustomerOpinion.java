/*
 * Holds one customer's feedback on a delivered order: the delivery id, an integer mark for each
 * Guid key, and an optional comment, all set once when the object is built.
 */
package resto.front.survey;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;

/** Отзыв о доставленном заказе */
@DataClass
@FrontSourceEntity
public class CustomerOpinion extends CachedEntity {
    /** Идентификатор заказа, к которому относится данный отзыв */
    private final @NotNull Guid deliveryId;
    /** Оценки по конкретным вопросам */
    @javax.validation.constraints.NotNull
    private final @NotNull Map<Guid, Integer> marks = Maps.newHashMap();
    /** Комментарий к заказу */
    private final String comment;

    /**
     * Leaves both references null and the marks map empty.
     */
    @SuppressWarnings("UnusedDeclaration")
    public CustomerOpinion() {
        deliveryId = null;
        comment = null;
    }

    /**
     * The marks are copied into this object's own map, so later changes to the caller's map do not
     * reach this opinion.
     */
    public CustomerOpinion(@NotNull final Guid deliveryId, @NotNull final Map<Guid, Integer> marks, @Nullable final String comment) {
        this.deliveryId = deliveryId;
        this.marks.putAll(marks);
        this.comment = comment;
    }

    /**
     * Always reports zero items, whatever marks are held.
     */
    @Override
    public int getItemsCount() {
        return 0;
    }

    public @NotNull Guid getDeliveryId() {
        return deliveryId;
    }

    /**
     * Returns the internal map itself, so changes made through it alter this opinion's marks.
     */
    public @NotNull Map<Guid, Integer> getMarks() {
        return marks;
    }

    public @Nullable String getComment() {
        return comment;
    }
}
