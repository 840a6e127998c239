/*
 * Builds Hibernate criteria queries for user events and returns their results lazily. Filters
 * cover a date interval, a minimum revision, event types and order numbers, with order numbers
 * matched through a subquery on event attributes. PropertyUtil.lazySplit2 receives the type and
 * number collections, a function reading an event's order number, and a callback that builds one
 * query for each pair of parts it is given.
 */
package resto.event.dao;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DecimalUtils;

public class EventsDao {
    /**
     * Выбрать события, удовлетворяющие данным фильтрам
     */
    @UsesDB
    public Iterator<UserEvent> getEvents(@NotNull IntervalCriteria<Date> timeCriteria, int fromRevision,
                                         @Nullable Collection<String> eventTypes,
                                         @Nullable Collection<String> orderNums)
    {
        // Trailing zeros are stripped so that "5.00" and "5" both become 5, the same form the
        // extractor below reads from each event.
        Collection<BigDecimal> nums =
            orderNums == null ? null : orderNums.stream().map(BigDecimal::new)
                .map(DecimalUtils::stripTrailingZeros)
                .collect(Collectors.toList());
        return PropertyUtil.lazySplit2(eventTypes, nums,
            e -> {
                // Gives an event's orderNum value in the same stripped form, or null when the
                // event has no such attribute.
                UserEventAttribute uae = e.getAttribute("orderNum");
                return uae == null ? null
                    : uae.getValueNumber().stripTrailingZeros();
            }, (eventTypesPart, numsPart) ->
            {
                TypedCriteria<UserEvent> criteria = new TypedCriteria<>(UserEvent.class)
                    .add(UserEvent.DATE.satisfies(timeCriteria))
                    .add(UserEvent.REVISION_PROPERTY.greaterOrEquals(fromRevision))
                    .add(UserEvent.EVENT_TYPE.isIn(eventTypesPart));
                // The subquery is added only when order numbers were requested; it keeps events
                // whose id appears among attribute rows named orderNum with a value in numsPart.
                if (nums != null) {
                    final Criterion fieldCriterion = HibernateUtil.and(
                        UserEventAttribute.ATTRIBUTE_NAME.isEqualTo("orderNum"),
                        UserEventAttribute.VALUE_NUMBER.isIn(numsPart));
                    DetachedCriteria attrCriteria = DetachedCriteria.forClass(UserEventAttribute.class);
                    attrCriteria.add(fieldCriterion);
                    attrCriteria.setProjection(
                        Projections.property(UserEventAttribute.ATTRIBUTE_EVENT_ID.getName()));
                    criteria.add(Subqueries.propertyIn(UserEvent.ID.getName(), attrCriteria));
                }
                // Ordering by date, then by id, gives events with equal dates a fixed order.
                criteria.addOrder(UserEvent.DATE, true);
                criteria.addOrder(UserEvent.ID, true);
                return criteria.lazyList();
            });
    }

    @UsesDB
    public Iterator<UserEvent> getEvents(@NotNull IntervalCriteria<Date> timeCriteria) {
        // Runs the full query from revision 0 with no type or order-number lists.
        return getEvents(timeCriteria, 0, null, null);
    }
}
