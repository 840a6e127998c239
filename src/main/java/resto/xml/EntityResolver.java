/*
 * Keeps a registry of objects by string id, which allows several objects under one id, plus a
 * stack of beans pushed and popped around nested work. A lookup picks the single entry under the
 * id whose class can be assigned to the requested type.
 */
package resto.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class EntityResolver {

    private final Map<String, List<Object>> entities = new HashMap<>();

    /**
     * Throws when no entry matches, or when two match. For example, an Integer and a Long both
     * stored under "7" make a lookup for Number ambiguous.
     */
    public <T> T resolveEntity(Class<T> elementClass, String intId) {
        List<Object> candidates = entities.get(intId);
        if (candidates != null) {
            Object result = null;
            for (Object candidate : candidates) {
                if (elementClass.isAssignableFrom(candidate.getClass())) {
                    if (result != null) {
                        throw RestoException.format("Cannot resolve object of %s with id %s: ambiguos reference",
                                elementClass, intId);
                    }
                    result = candidate;
                }
            }
            if (result != null) {
                return (T) result;
            }
        }
        throw RestoException.format("Cannot find a %s with id %s", elementClass, intId);
    }

    public void putEntity(@NotNull String intId, @NotNull Object entity) {
        List<Object> entitiesWithId = entities.get(intId);
        if (entitiesWithId == null) {
            entitiesWithId = new ArrayList<>();
            entities.put(intId, entitiesWithId);
        }
        entitiesWithId.add(entity);
    }

    private final List<Object> beanStack = new ArrayList<>();

    public void pushBean(Object bean) {
        beanStack.add(bean);
    }

    /**
     * Throws when the stack is empty, so every pop needs an earlier push. peekBean returns null
     * instead.
     */
    public void popBean() {
        beanStack.remove(beanStack.size() - 1);
    }

    public Object peekBean() {
        return  beanStack.isEmpty() ? null : beanStack.get(beanStack.size() - 1);
    }

}
