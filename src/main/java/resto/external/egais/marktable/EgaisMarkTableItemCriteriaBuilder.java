/*
 * Turns EgaisMarkTableItemKey values into Hibernate criteria and projections over the three
 * flattened key columns, and rebuilds keys from query results. Equality and non-null checks
 * combine all three parts with a Conjunction. The projections append the columns in a fixed order,
 * and their result mapper reads them back by projection rather than by position.
 */
package resto.external.egais.marktable;

import java.util.Objects;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;

import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedProjection;
import resto.external.egais.model.markinfo.EgaisMark;

/**
 * Билдер criteria-запросов для ключей таблицы кодов маркировки ЕГАИС
 */
public class EgaisMarkTableItemCriteriaBuilder implements PropertyCriteriaBuilder<EgaisMarkTableItemKey> {
    @Override
    public Criterion isEqualTo(EgaisMarkTableItemKey key) {
        // All three parts must match. When the key has no mark, null is passed as the mark value,
        // and how a null comparison is rendered is decided by Property.isEqualTo.
        return new Conjunction()
                .add(EgaisMarkTableItem.SOURCE_RAR_ID.isEqualTo(key.getSourceRarId()))
                .add(EgaisMarkTableItem.B_REG_ID.isEqualTo(key.getbRegId()))
                .add(EgaisMarkTableItem.EGAIS_MARK.isEqualTo(key.getEgaisMark() == null ? null : key.getEgaisMark().getMark()))
        ;
    }

    public Criterion isNotNull() {
        // Requires every part, including the mark, to be non-null, so rows bound only to a bRegId,
        // with no mark, never satisfy this criterion.
        return new Conjunction()
                .add(EgaisMarkTableItem.SOURCE_RAR_ID.isNotNull())
                .add(EgaisMarkTableItem.B_REG_ID.isNotNull())
                .add(EgaisMarkTableItem.EGAIS_MARK.isNotNull())
        ;
    }

    /**
     * Plain projection of the key columns for ordinary selects.
     */
    public TypedProjection<EgaisMarkTableItemKey> typedValue() {
        return createProjection(
                EgaisMarkTableItem.SOURCE_RAR_ID.typedValue(),
                EgaisMarkTableItem.B_REG_ID.typedValue(),
                EgaisMarkTableItem.EGAIS_MARK.typedValue()
        );
    }

    /**
     * Same shape as typedValue but built from group projections, for queries that group by the
     * key.
     */
    public TypedProjection<EgaisMarkTableItemKey> typedGroupValue() {
        return createProjection(
                EgaisMarkTableItem.SOURCE_RAR_ID.typedGroupValue(),
                EgaisMarkTableItem.B_REG_ID.typedGroupValue(),
                EgaisMarkTableItem.EGAIS_MARK.typedGroupValue()
        );
    }

    /**
     * Shared by both projection forms so the column order and the row-to-key mapping stay
     * identical between them.
     */
    private static TypedProjection<EgaisMarkTableItemKey> createProjection(TypedProjection<String> projectionSourceRarId,
                                                                           TypedProjection<String> projectionBRegId,
                                                                           TypedProjection<String> projectionMarkSigned) {
        final ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(projectionSourceRarId);
        projectionBuilder.append(projectionBRegId);
        projectionBuilder.append(projectionMarkSigned);
        return projectionBuilder.build(result -> {
            // The mark column may be empty, so a null mark is rebuilt as a key with no mark rather
            // than as an EgaisMark wrapping null.
            final String mark = ((CriteriaResult) result).get(projectionMarkSigned);
            // A null sourceRarId in a result row throws NullPointerException here, whereas a null
            // bRegId is passed through as is.
            return new EgaisMarkTableItemKey(Objects.requireNonNull(((CriteriaResult) result).get(projectionSourceRarId)),
                                             ((CriteriaResult) result).get(projectionBRegId),
                                             mark == null ? null : new EgaisMark(mark));
        });
    }

}
