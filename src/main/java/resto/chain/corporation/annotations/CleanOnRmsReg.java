/*
 * Marks a field of the corporate hierarchy (corporation, legal entity, department and their
 * settings) that is cleared in the data sent to a restaurant server registering in the chain and
 * restored from the restaurant's own values; with cleanInside the marked fields of the field's
 * value are handled instead of the field itself.
 */
package resto.chain.corporation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CleanOnRmsReg {

    /**
     * Очищать не само поле, а помеченные поля его значения.
     */
    boolean cleanInside() default false;
}
