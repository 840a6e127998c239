/*
 * Defines the contract for converters that rewrite XML-serialized entities between adjacent model
 * versions. An adapter declares, by concrete class name, which entities it handles in each
 * direction, and rewrites an XMLValue in place. In the adapters shown, it returns true only when
 * something was modified. getChangeId names the adapter, and the two default methods let
 * implementers skip preloading and added classes.
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public interface ModelChangeAdapter {

    /**
     * Возвращает набор классов, на которые строится преобразование модели.
     * Набор должен быть достаточным для приведения модели из версии n+1 к версии n.
     * Пример. При изменении классов A и B в версию n, для преобразования из n+1 в n
     * достаточно определить набор [A, B, C]
     */
    @NotNull
    Set<String> getDowngradeableClasses();


    /**
     * То же для преобразования из версии n в версию n+1
     */
    @NotNull
    Set<String> getUpgradeableClasses();

    /**
     * Возвращает набор классов, объекты которых нужно предварительно прогрузить в кэш сущностей в центральном офисе
     * (например, редко изменяемые, но часто используемые классы вроде Department).
     */
    @NotNull
    default Set<String> getReplicatedClassesToPreload() {
        // Returns an empty set by default, so only adapters that need preloading override this.
        return Collections.emptySet();
    }

    /**
     * Преобразует entity из версии n в версию n+1
     */
    boolean upgrade(@NotNull XMLValue entity);

    /**
     * Преобразует entity из версии n+1 в версию n
     */
    boolean downgrade(@NotNull XMLValue entity) throws UnsupportedDataClassException;

    /**
     * Возвращает идентификатор преобразователя
     */
    @NotNull
    String getChangeId();

    /**
     * Возвращает набор добавленных классов
     */
    @NotNull
    default Set<String> getAddedClasses() {
        // Returns an empty set by default, meaning the adapter adds no new classes.
        return Collections.emptySet();
    }
}
