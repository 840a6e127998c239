/*
 * Collects typed projections into one query projection whose rows come back as CriteriaResult
 * (or, through build(function), as any value made from it). Each appended projection gets the
 * columns it added to the ProjectionList, in order. The static helpers run a criteria query with one
 * typed projection and transform each row.
 */
package resto.db.hibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;

public class ProjectionBuilder {

    private final List<TypedProjection<?>> projections = new ArrayList<>();

    @NotNull
    public ProjectionBuilder append(@NotNull TypedProjection<?> projection) {
        projections.add(projection);
        return this;
    }

    @NotNull
    public ProjectionBuilder appendAll(@NotNull TypedProjection<?>... projections) {
        for (TypedProjection<?> projection : projections) {
            append(projection);
        }
        return this;
    }

    @NotNull
    public ProjectionBuilder appendAll(@NotNull Iterable<? extends TypedProjection<?>> projections) {
        for (TypedProjection<?> projection : projections) {
            append(projection);
        }
        return this;
    }

    /**
     * The projection of all appended projections; its rows are CriteriaResult objects keyed by them.
     */
    @NotNull
    public TypedProjection<CriteriaResult> build() {
        return new CompoundProjection(new ArrayList<>(projections));
    }

    @NotNull
    public <T> TypedProjection<T> build(@NotNull Function<Object, T> transformer) {
        return transform(build(), transformer);
    }

    @NotNull
    public List<CriteriaResult> buildAndList(@NotNull Criteria criteria) {
        return list(criteria, build());
    }

    /**
     * Sets the projection on the criteria, runs it and transforms every row.
     */
    @NotNull
    public static <T> List<T> list(@NotNull Criteria criteria, @NotNull TypedProjection<T> projection) {
        ProjectionList projectionList = ProjectionListCached.build();
        projection.appendTo(projectionList);
        criteria.setProjection(projectionList);
        List<?> rows = criteria.list();
        List<T> result = new ArrayList<>(rows.size());
        for (Object row : rows) {
            result.add(projection.transformResult(toColumns(row)));
        }
        return result;
    }

    /**
     * A projection with the same columns whose result is passed through the function.
     */
    @NotNull
    public static <T, R> TypedProjection<R> transform(@NotNull TypedProjection<T> projection,
                                                      @NotNull Function<Object, R> function) {
        return new TransformedProjection<>(projection, function);
    }

    @NotNull
    static List<Object> toColumns(Object row) {
        // A projection of one column gives the value itself, several give an array.
        return row instanceof Object[] ? Arrays.asList((Object[]) row) : Collections.singletonList(row);
    }

    private static final class CompoundProjection implements TypedProjection<CriteriaResult> {
        private final List<TypedProjection<?>> projections;
        /** Columns added by each projection; filled by appendTo. */
        private int[] columnCounts;

        CompoundProjection(List<TypedProjection<?>> projections) {
            this.projections = projections;
        }

        @Override
        public void appendTo(ProjectionList projectionList) {
            int[] counts = new int[projections.size()];
            for (int i = 0; i < projections.size(); i++) {
                // a nested projection list is one element of the list but gives all its columns
                int before = projectionList.getAliases().length;
                projections.get(i).appendTo(projectionList);
                counts[i] = projectionList.getAliases().length - before;
            }
            columnCounts = counts;
        }

        @Override
        public CriteriaResult transformResult(List<Object> resultColumns) {
            if (columnCounts == null) {
                throw new IllegalStateException("Projection was not appended to a query: " + this);
            }
            CriteriaResult result = new CriteriaResult();
            int offset = 0;
            for (int i = 0; i < projections.size(); i++) {
                int count = columnCounts[i];
                result.transformPut(projections.get(i), resultColumns.subList(offset, offset + count));
                offset += count;
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof CompoundProjection && projections.equals(((CompoundProjection) o).projections);
        }

        @Override
        public int hashCode() {
            return projections.hashCode();
        }

        @Override
        public String toString() {
            return projections.toString();
        }
    }

    private static final class TransformedProjection<T, R> implements TypedProjection<R> {
        private final TypedProjection<T> projection;
        private final Function<Object, R> function;

        TransformedProjection(TypedProjection<T> projection, Function<Object, R> function) {
            this.projection = projection;
            this.function = function;
        }

        @Override
        public void appendTo(ProjectionList projectionList) {
            projection.appendTo(projectionList);
        }

        @Override
        public R transformResult(List<Object> resultColumns) {
            return function.apply(projection.transformResult(resultColumns));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TransformedProjection)) return false;
            TransformedProjection<?, ?> that = (TransformedProjection<?, ?>) o;
            return projection.equals(that.projection) && function.equals(that.function);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projection, function);
        }

        @Override
        public String toString() {
            return "transform(" + projection + ")";
        }
    }
}
