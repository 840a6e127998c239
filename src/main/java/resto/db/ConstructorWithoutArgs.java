/*
 * Marks the no-argument constructor that the XML converter and the loaders use to create instances;
 * publicInSharp makes the generated C# constructor public.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR})
public @interface ConstructorWithoutArgs {
    boolean publicInSharp() default false;
}
