/*
 * Mirror field that reuses another configured field's property but reverses the side that each
 * part-based strategy reads. init finds the base field by id and copies that field's part
 * strategies with the reverse flag flipped. The property getters delegate to the base field, so
 * init must run before any of them is called.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportConfig;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.hibernate.Property;
import resto.utils.reflect.ReflectionUtil;

/**
 * Служебное поле для определения корреспондентов
 * Дублирует описание и данные базового поля, изменяя только стратегии по умолчанию на противоположные
 */
public class CorrespondField extends AccountingTransactionPartsField {

    /**
     * Only part-based strategies are copied; the base field's other strategies are dropped.
     */
    private static final Predicate<? super FieldStrategy> TRANSFORM_PREDICATE =
            fieldStrategy -> fieldStrategy instanceof AccountingTransactionPartPropertyStrategy;

    /**
     * Each copy is a new instance of the same class filled by deep copy, so the flags changed
     * below leave the base field's strategies untouched.
     */
    private final Function<FieldStrategy, FieldStrategy> transformFunction = baseStrategy -> {
        final AccountingTransactionPartPropertyStrategy result =
                (AccountingTransactionPartPropertyStrategy) ReflectionUtil.createInstance(baseStrategy.getClass());
        ReflectionUtil.unsafeDeepCopy(baseStrategy, result);
        result.setReverse(!result.isReverse());
        result.setUseAlternativeIfNull(false);
        result.setStartBalanceOptimizable(false);
        return result;
    };

    private PropertyField basicField;
    private String baseFieldId;

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    @Override
    public String getPropertyName() {
        return basicField.getPropertyName();
    }

    @NotNull
    @Override
    public Property getProperty() {
        return basicField.getProperty();
    }

    @Override
    public String getAssociation() {
        return basicField.getAssociation();
    }

    @Override
    public void init(ReportConfig config) {
        for (Field field : config.getFields()) {
            // baseFieldId must be set before init, or equals throws NullPointerException. If no
            // field matches, basicField stays null and the property getters fail.
            if (baseFieldId.equals(field.getId()) && field instanceof PropertyField) {
                this.basicField = (PropertyField) field;
                // Sets.newHashSet consumes the lazy transform once, so each copy is created a
                // single time here.
                setStrategies(
                        Sets.newHashSet(
                                Iterables.transform(
                                        Iterables.filter(field.getStrategies(), TRANSFORM_PREDICATE),
                                        transformFunction
                                )
                        )
                );
                break;
            }
        }
        // Runs after the strategies are replaced, and also when no base field was found.
        super.init(config);
    }

    public void setBaseFieldId(String baseFieldId) {
        this.baseFieldId = baseFieldId;
    }

    public String getBaseFieldId() {
        return baseFieldId;
    }
}
