/*
 * A Spring-configured function that turns an XML string into an object of the configured
 * resultClass through XMLConverter. When the input is null it returns the optional defaultValue
 * instead. afterPropertiesSet makes resultClass mandatory, so a missing class fails when the
 * container initialises the bean rather than on the first apply call.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.db.XMLConverter;

public class XmlDeserializeFunction implements Function<String, Object>, InitializingBean {

    /**
     * A raw Class. It is required, and afterPropertiesSet checks it.
     */
    private Class resultClass;
    @Nullable
    private Object defaultValue;

    @Override
    public Object apply(String input) {
        return input != null
                ? XMLConverter.INSTANCE.fromXmlString(resultClass, input)
                : defaultValue;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Validate.notNull(resultClass, "resultClass must be set for XmlDeserializeFunction");
    }

    @NotNull
    public Class getResultClass() {
        return resultClass;
    }

    public void setResultClass(@NotNull Class resultClass) {
        this.resultClass = resultClass;
    }

    @Nullable
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(@Nullable Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
