/*
 * Base for report field strategies. It holds a strategy's identity (own id, field and the derived
 * canonical id), its result column type with an optional enum class, an optional read function and
 * caption function, visibility, description and tags. processCriteriaResult asks the report
 * builder for this strategy's projection, reads that value from a query result row, and converts
 * it through the read function or returns it as is. The canonical id is recomputed on every setId
 * and setField call, so it always follows those two values. Instances built with the no-arg
 * constructor and setters rely on afterPropertiesSet to validate the enum class and to default
 * visibility. The lifecycle hooks do nothing here and are meant to be overridden.
 */
package resto.back.reports.olap.engine.impl;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.RestoException;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FieldVisibility;
import resto.back.reports.olap.engine.OlapReportData;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.Tag;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.collect.ComparatorUtil;

/**
 * Базовый класс для всех стратегий поля отчета.
 *
 * @param <TProj>
 *            класс значения поля, прочитанного из набора результатов запроса,
 *            сформированного по проекции {@link #getProjection(ReportBuilder)}
 * @param <TResult>
 *            класс значения поля, используемого в результатах отчета.
 *            будет использоваться в {@link OlapReportData}и для фильтрации
 *            значений списка
 */
public abstract class AbstractFieldStrategy<TProj, TResult extends Comparable, TField extends Field>
        implements FieldStrategy<TProj, TResult>, Comparator<TResult>, InitializingBean {
    /**
     * Joins the field id and the strategy id in canonicalId. For example, field "Sales" with id
     * "sum" gives "Sales.sum".
     */
    private static final String CANONICAL_DELIMITER = ".";

    /**
     * compare delegates to this comparator, so every subclass gets this ordering unless it
     * overrides compare.
     */
    private final Comparator<TResult> comparator = ComparatorUtil.naturalNullsFirst();

    private String id;

    private TField field;

    /**
     * Тип канонического результата. По умолчанию - строка.
     */
    private ColumnType columnType = ColumnType.STRING;

    /**
     * Класс, обязательно указывается для {@link ColumnType#ENUM}.
     */
    @Nullable
    private Class<TResult> enumClass;

    /**
     * Функция конвертации значения проекции {@link TProj} в значение результата
     * отчета {@link TResult}.
     */
    private Function<TProj, TResult> readFunction;

    private FieldVisibility visibility;

    private String description;

    /**
     * Own tags of the strategy, added to the tags of the field. May be {@code null}.
     */
    private Set<Tag> tags;

    /**
     * Канонический идентификатор стратегии: идентификатор поля и идентификатор
     * стратегии через точку. Если идентификатор стратегии пуст, используется
     * только идентификатор поля.
     */
    private String canonicalId;
    /**
     * Optional. getCalculableCaption passes the canonical id to it.
     */
    @Nullable
    private Function<String, String> captionFunction;

    protected AbstractFieldStrategy() {
    }

    /**
     * Computes the canonical id before validating, so the validation message can name the
     * strategy. An ENUM strategy without an enumClass fails here with the IllegalArgumentException
     * that Validate.isTrue throws.
     */
    protected AbstractFieldStrategy(String id, TField field, ColumnType columnType,
                                    @Nullable Class<TResult> enumClass) {
        this.id = id;
        this.field = field;
        this.columnType = columnType;
        this.enumClass = enumClass;
        calculateCanonicalId();
        validateEnumClass();
    }

    /**
     * Runs after the setters have been applied. It repeats the enum check because setColumnType
     * and setEnumClass do no validation, and it fills in PUBLIC when no visibility was set.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        validateEnumClass();
        if (visibility == null) {
            visibility = FieldVisibility.PUBLIC;
        }
    }

    /**
     * Any non-ENUM type passes. ENUM passes only when enumClass is set. canonicalId in the message
     * may still be null if neither id nor field has been set.
     */
    private void validateEnumClass() {
        Validate.isTrue(columnType != ColumnType.ENUM || enumClass != null,
                "Strategy '%s' for field '%s' having type '%s' must define its enumClass", canonicalId, this.field, columnType);
    }

    public String getId() {
        return id;
    }

    @Override
    public String getCanonicalId() {
        return canonicalId;
    }

    /**
     * Uses the field id alone when the strategy id is null or empty. For example, field "Sales"
     * with id "" gives "Sales", and field "Sales" with id "qty" gives "Sales.qty". With no field
     * and an empty id, the result is null.
     */
    protected final void calculateCanonicalId() {
        final String fieldId = this.getField() != null ? getField().getId() : null;
        this.canonicalId = StringUtils.isEmpty(getId()) ? fieldId : fieldId + CANONICAL_DELIMITER + getId();
    }

    @Nullable
    public String getCalculableCaption() {
        return captionFunction == null ? null : captionFunction.apply(this.getCanonicalId());
    }


    @Override
    public ColumnType getColumnType() {
        return columnType;
    }

    @Nullable
    @Override
    public Class<TResult> getEnumClass() {
        return enumClass;
    }

    public TField getField() {
        return field;
    }

    /**
     * When the builder has no projection for this strategy, the value is null but still goes
     * through the read function if one is set. Any RuntimeException gets a suppressed exception
     * carrying the strategy's context and is rethrown unchanged, so callers still see the original
     * type and stack.
     */
    @Override
    @Nullable
    public TResult processCriteriaResult(final ReportBuilder reportBuilder,
                                         final CriteriaResult criteriaResult) {
        try {
            TypedProjection<TProj> projection = reportBuilder.getProjectionForFieldStrategy(this);
            TProj value = projection != null
                    ? criteriaResult.get(projection)
                    : null;

            if (getReadFunction() != null) {
                return getReadFunction().apply(value);
            }
            // Unchecked cast. Because of generic erasure, a type mismatch shows up only where the
            // caller uses the value, not here.
            return (TResult) value;
        } catch (RuntimeException e) {
            e.addSuppressed(RestoException.format("That %s occurred while executing read function of OLAP strategy '%s' of type '%s'. Field: %s. Function: %s",
                    e.getClass().getSimpleName(), this.getCanonicalId(), this.getColumnType(), this.getField(), this.getReadFunction()));
            throw e;
        }
    }

    /**
     * Recomputes the canonical id, so setId and setField can be called in either order.
     */
    public void setId(final String id) {
        this.id = id;
        calculateCanonicalId();
    }

    public void setField(final TField field) {
        this.field = field;
        calculateCanonicalId();
    }

    /**
     * Not validated here. An ENUM type without an enumClass is caught only in afterPropertiesSet.
     */
    public void setColumnType(final ColumnType columnType) {
        this.columnType = columnType;
    }

    public void setEnumClass(@Nullable final Class<TResult> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public Function<TProj, TResult> getReadFunction() {
        return readFunction;
    }

    public void setReadFunction(final Function<TProj, TResult> readFunction) {
        this.readFunction = readFunction;
    }

    /* ****************************************************************
     * Базовые методы жизненного цикла стратегии. По умолчанию ничего
     * не делают; наследники могут их переопределять.
     **************************************************************** */

    @Override
    public void contextPrepare(final ReportBuilder reportBuilder) {
        // базовый метод для вызова в переопределяющем методе
    }

    @Override
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        // базовый метод для вызова в переопределяющем методе
    }

    /**
     * Переопределяемый в стратегии фильтрации метод может использоваться для производных данных от
     * первичных.
     *
     * @param reportBuilder  билдер отчета.
     * @param primaryData первичные данные.
     */
    @Override
    public void processFiltered(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        // базовый метод для вызова в переопределяющем методе
    }

    @Override
    public void postprocess(final ReportBuilder reportBuilder,
                            final OlapReportData processingData) {
        // базовый метод для вызова в переопределяющем методе
    }

    @Override
    public void cleanup(final ReportBuilder reportBuilder) {
        // базовый метод для вызова в переопределяющем методе
    }

    @Override
    public int compare(final TResult o1, final TResult o2) {
        return comparator.compare(o1, o2);
    }

    @NotNull
    @Override
    public FieldVisibility getVisibility() {
        // Non-null only after afterPropertiesSet, setVisibility or the subclass sets it. The full
        // constructor leaves it null.
        return visibility;
    }

    public void setVisibility(@NotNull FieldVisibility visibility) {
        this.visibility = visibility;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Builds a fresh set on every call: a copy of the field's tags plus this strategy's own tags,
     * with duplicates collapsed by the set. Changing the returned set changes neither the field
     * nor the strategy.
     */
    @Override
    public Set<Tag> getTags() {
        Set<Tag> result = this.getField() != null
                ? Sets.newHashSet(this.getField().getTags()) : new HashSet<Tag>();
        if (this.tags != null) {
            result.addAll(this.tags);
        }
        return result;
    }

    public void setTags(final Set<Tag> tags) {
        this.tags = tags;
    }

    @Nullable
    public Function<String, String> getCaptionFunction() {
        return captionFunction;
    }

    public void setCaptionFunction(@Nullable final Function<String, String> captionFunction) {
        this.captionFunction = captionFunction;
    }

    /**
     * Same value as getCanonicalId, so it can be null before the id or field is set.
     */
    @Override
    public String toString() {
        return this.getCanonicalId();
    }
}
