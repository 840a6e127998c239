/*
 * Classes registry of the class converter tool (generation of the client-side model). It is
 * filled by setClasses with the classes being converted, which are only a part of the server
 * model: filters and adapters that look a registry up recognise it by its type and then do not
 * rely on the subclass information of the full model.
 */
package resto.db.metadata;

import java.util.Collection;

public class ClassConverterClassRegistry extends SetClassRegistry {

    public ClassConverterClassRegistry() {
        super();
    }

    public ClassConverterClassRegistry(Collection<Class<?>> classes) {
        super(classes);
    }
}
