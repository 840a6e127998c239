/*
 * Marks a replication processor or adapter whose change id is knowingly shared with others: it
 * tells how many of them use the same change id, so that the check for unique change ids lets
 * exactly that many pass.
 */
package resto.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MultipleChangeIdUsage {

    /**
     * Сколько процессоров и адаптеров используют один и тот же идентификатор изменения.
     */
    int usageCount();
}
