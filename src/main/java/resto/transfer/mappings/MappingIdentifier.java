/*
 * Base of the keys by which imported data are matched to stored entities (by code, name, guid,
 * local id, mapping element, ...). Each identifier gives its key string and defines equality on
 * it; an identifier that can build a missing entity overrides createObject, the others create
 * nothing.
 */
package resto.transfer.mappings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.transfer.EntityResolvingStrategy;
import resto.transfer.settings.MappingStrategyConfig;

/**
 * Идентификатор сопоставления внешних данных с сущностями.
 */
@DataClass
public abstract class MappingIdentifier {

    @NotNull
    public abstract String getKey();

    /**
     * Создаёт сущность для идентификатора, если её не удалось найти; по умолчанию не создаёт ничего.
     *
     * @return новая сущность или null
     */
    @Nullable
    public <T extends PersistedEntity> T createObject(Class<T> aclass, MappingStrategyConfig mappingStrategy, EntityResolvingStrategy strategy) {
        return null;
    }

    /**
     * Разбирает целое число из строки; для пустой или нечисловой строки возвращает null.
     */
    @Nullable
    public static Integer safeDecode(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.decode(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
