/*
 * Names a no-argument method of the class that the XML converter calls after it has set the fields of
 * a deep clone.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface XmlConverterCallAfterFieldsSet {
    String methodName();
}
