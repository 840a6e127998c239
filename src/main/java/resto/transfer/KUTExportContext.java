/*
 * Export context that resolves external keys through an ImportResolvingStrategy created for the
 * given client. A key lookup returns the strategy's key when it has text and otherwise follows the
 * requested not-found behavior, while the one-argument form always uses THROW_EXCEPTION. Whether a
 * key exists is decided by asking the same strategy for an entity with that key. Mapping
 * description and external type are always reported as null.
 */
package resto.transfer;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.config.Conception;
import resto.db.PersistedEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

public class KUTExportContext extends EntityExportContext {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ImportResolvingStrategy resolvingStrategy;

    public KUTExportContext(ClientInfo clientInfo){
        resolvingStrategy = ImportResolvingStrategy.newInstance(clientInfo);
    }

    @Override
    public Conception getConception() {
        return null;
    }

    @Override
    public String getExternalKey(PersistedEntity entity) {
        return getExternalKey(entity, ExportNotFoundBehavior.THROW_EXCEPTION);
    }

    @Override
    public String getExternalKey(@NotNull PersistedEntity entity, @NotNull ExportNotFoundBehavior onNotFound) {
        String key = resolvingStrategy.getExternalKey(entity);
        // hasText rejects null, empty and whitespace-only keys, so all of them count as not found.
        if (StringUtils.hasText(key)) {
            return key;
        }

        switch (onNotFound) {
            case THROW_EXCEPTION:
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NotFoundKeyForItem), entity));

            case RETURN_NULL:
                return null;

            case RETURN_DEFAULT:
                // The fallback key is the entity's local id as text; for example, local id 42
                // gives "42".
                return String.valueOf(entity.getLocalId());

            default:
                // Reached for any behavior constant not listed above; the message ends with that
                // constant's name.
                throw new RestoException(LocalizationUtil.getMessage(RestoServerErrors.UnknownType) + onNotFound);
        }
    }

    @Override
    public <T extends PersistedEntity> boolean existExternalKey(Class<T> entityClass, String externalKey) {
        // A key exists exactly when the strategy can resolve an entity of the given class from it.
        T entity = resolvingStrategy.tryGetEntity(entityClass, externalKey);
        return entity != null;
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
}
