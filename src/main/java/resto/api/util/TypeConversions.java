/*
 * Null-tolerant conversions between the infrastructure types DateInfo and Guid and the standard
 * Date and UUID used in DTOs. It also has adapters that turn an ObjectsMapper into Guava
 * Functions. Each converter returns null for null input and otherwise delegates to the type's own
 * conversion method.
 */
package resto.api.util;

import com.google.common.base.Function;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateInfo;

/**
 * DTO-объекты предполагаются как нечто, на вершине разрабатываемой системы. Поэтому в них
 *  лучше не использовать сложных инфраструктурных базовых классов, а ссылаться по возможности на стандартные
 *  типы (их и так не очень много). Данный класс - инструмент, помогающий привести DTO-объект к стандартному виду
 *  с минимумом накладных расходов
 */
public class TypeConversions {

    @Nullable
    public static Date toDate(@Nullable final DateInfo date) {
        return date != null ? date.toDate() : null;
    }

    @Nullable
    public static DateInfo toDateInfo(@Nullable final Date date) {
        return date != null ? DateInfo.of(date) : null;
    }

    @Nullable
    public static Guid toGuid(@Nullable final UUID uuid) {
        return uuid != null ? Guid.fromUUID(uuid) : null;
    }

    @Nullable
    public static UUID toUUID(@Nullable final Guid guid) {
        return guid != null ? guid.toUUID() : null;
    }

    /**
     * Returns a Guava Function, not a java.util.function one, bound to createSecondary, so it can
     * be used with Guava's transform utilities.
     */
    public static <A,B> Function<A,B> objectMappingDirectFunction(ObjectsMapper<A,B> mapper) {
        return mapper::createSecondary;
    }

    /**
     * Binds the one-argument createPrimary, which maps a B back to an A.
     */
    public static <B,A> Function<B,A> objectMappingReverseFunction(ObjectsMapper<A,B> mapper) {
        return mapper::createPrimary;
    }

}
