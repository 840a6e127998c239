/*
 * Marks a field of exchanged EGAIS data with the rule from EgaisConstraints that its value must
 * follow.
 */
package resto.external.egais.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EgaisConstraint {

    EgaisConstraints value();
}
