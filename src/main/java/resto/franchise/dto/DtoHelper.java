/*
 * Picks the UUID that stands for a franchise-replicated entity in DTOs. If the entity has the
 * franchise-specific id, that id is used; otherwise the entity's own id is used. getUniqueId and
 * getOriginalUUID apply this fallback to the unique id and the original id.
 */
package resto.franchise.dto;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.franchise.FranchiseReplicatableEntity;

/**
 * Вспомогательный класс для трансформации сущностей ПЕ в DTO-объекты.
 */
public class DtoHelper {
    public static <T extends FranchiseReplicatableEntity> UUID getUniqueId(@NotNull T entity) {
        return entity.getFranchiseUniqueId() == null ? entity.getId().toUUID() : entity.getFranchiseUniqueId().toUUID();
    }

    @NotNull
    public static <T extends FranchiseReplicatableEntity> UUID getOriginalUUID(@NotNull T entity) {
        return entity.getFranchiseOriginalId() == null ? entity.getId().toUUID(): entity.getFranchiseOriginalId().toUUID();
    }

    @Nullable
    public static <T extends FranchiseReplicatableEntity> UUID getOriginalUUIDNullable(@Nullable T entity) {
        // Lets optional references pass through. For example, a menu template without a period
        // schedule gives null here instead of failing.
        return entity == null ? null : getOriginalUUID(entity);
    }
}
