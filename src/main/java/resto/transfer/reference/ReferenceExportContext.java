/*
 * Supplies the export mapping used when resto's nomenclature is sent to an external reference
 * system. Every entity's external key is just its local id as a string, and every external key
 * counts as existing. No mapping description, external type or conception is given, and the client
 * info passed to the constructor is not kept.
 */
package resto.transfer.reference;

import org.jetbrains.annotations.NotNull;

import resto.config.Conception;
import resto.db.PersistedEntity;
import resto.transfer.ClientInfo;
import resto.transfer.EntityExportContext;
import resto.transfer.ExportNotFoundBehavior;

/**
 * Контекст экспорта из ресто для импорта внешней номенклатуры
 *
 */
public class ReferenceExportContext extends EntityExportContext {

    public ReferenceExportContext(ClientInfo clientInfo) {
    }

    @Override
    public String getMappingDescription(PersistedEntity entity) {
        return null;
    }

    @Override
    public String getMappingExternalType(PersistedEntity entity) {
        return null;
    }

    @Override
    public boolean isRKeeper() {
        return false;
    }

    @Override
    public Conception getConception() {
        return null;
    }

    @Override
    public <T extends PersistedEntity> boolean existExternalKey(Class<T> entityClass, String externalKey) {
        return true;
    }

    @Override
    public String getExternalKey(PersistedEntity entity) {
        return getExternalKey(entity, ExportNotFoundBehavior.THROW_EXCEPTION);
    }

    @Override
    public String getExternalKey(@NotNull PersistedEntity entity, @NotNull ExportNotFoundBehavior behavior) {
        // The behavior argument is ignored, so no not-found handling ever applies; an entity with
        // local id 42 gets the key "42".
        return String.valueOf(entity.getLocalId());
    }
}
