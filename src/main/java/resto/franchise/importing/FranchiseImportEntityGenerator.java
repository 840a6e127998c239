/*
 * Imports the entity DTOs of one franchise message through the importer registered for each DTO
 * class. Each DTO is imported once; when an importer needs an entity referenced by id, the
 * generator imports that DTO first if it came in the same message, and otherwise looks for the
 * local copy made by an earlier import.
 */
package resto.franchise.importing;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.franchise.dto.ReplicationEntityDto;
import resto.utils.Exceptions;

public class FranchiseImportEntityGenerator {

    @NotNull
    private final Map<UUID, ReplicationEntityDto> dtosById = new LinkedHashMap<>();

    @NotNull
    private final Map<Class<?>, FranchiseEntityImporter<?, ?>> importers = new HashMap<>();

    @NotNull
    private final Map<UUID, CachedEntity> imported = new HashMap<>();

    public FranchiseImportEntityGenerator(@NotNull Collection<? extends ReplicationEntityDto> dtos) {
        for (ReplicationEntityDto dto : dtos) {
            dtosById.put(dto.getId(), dto);
        }
    }

    /**
     * Импортёры по классам DTO.
     */
    @NotNull
    public Map<Class<?>, FranchiseEntityImporter<?, ?>> getImporters() {
        return importers;
    }

    /**
     * Импортирует DTO (один раз); DTO без импортёра пропускается.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CachedEntity generateOrUpdateEntity(@NotNull ReplicationEntityDto dto) {
        CachedEntity entity = imported.get(dto.getId());
        if (entity != null) {
            return entity;
        }
        FranchiseEntityImporter importer = importers.get(dto.getClass());
        if (importer == null) {
            return null;
        }
        entity = importer.importEntity(dto);
        imported.put(dto.getId(), entity);
        return entity;
    }

    /**
     * Сущность, на которую ссылается DTO: импортированная из этого сообщения или ранее.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends CachedEntity> T getEntity(@NotNull Class<T> entityClass, @Nullable UUID id) {
        if (id == null) {
            return null;
        }
        ReplicationEntityDto dto = dtosById.get(id);
        CachedEntity entity = dto != null ? generateOrUpdateEntity(dto) : imported.get(id);
        if (entity == null) {
            entity = FranchiseEntityImporter.findLocal(entityClass, id);
        }
        if (entity != null && !entityClass.isInstance(entity)) {
            throw Exceptions.illegalState("Entity %s is not %s", id, entityClass.getSimpleName());
        }
        return (T) entity;
    }

    /**
     * То же, но отсутствие сущности - ошибка.
     */
    @NotNull
    public <T extends CachedEntity> T getEntityStrict(@NotNull Class<T> entityClass, @NotNull UUID id) {
        T entity = getEntity(entityClass, id);
        if (entity == null) {
            throw Exceptions.illegalState("Referenced %s %s is not found", entityClass.getSimpleName(), id);
        }
        return entity;
    }
}
