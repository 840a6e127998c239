/*
 * Rejects an incoming batch when any timestamped entity is dated before the start of the current
 * period, except during push replication. It scans all entities, keeps the one with the earliest
 * such date, and throws a displayable error. The error carries that date, the period start, the
 * application brand for the target node type and the entity's text. When the entity has a recorded
 * missing reference, that reference is added to the text and to the exception detail. Errors
 * raised while reading an entity's date are rethrown with the entity details attached.
 */
package resto.replication.processor;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.MissingReference;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.utils.DateUtils;

public class CurrentPeriodChecker {
    /**
     * Static-only helper; it is never instantiated.
     */
    private CurrentPeriodChecker() {
    }

    public static void validate(@NotNull Collection<? extends CachedEntity> entities,
                                @NotNull ReplicationContext replicationContext,
                                @NotNull Map<Guid, MissingReference> missingReferences) {
        if (replicationContext.isPushReplication()) {
            // Push replication skips the period check entirely.
            return;
        }

        CachedEntity badEntity = null;
        Date badEntityDate = null;
        Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();

        for (final CachedEntity entity : entities) {
            // Classes that are force-loaded are exempt from the period check.
            boolean ignoreCheck = AllEntityLoaders.isForceLoadClass(entity.getClass());
            if (ignoreCheck) {
                continue;
            }

            try {
                CachedEntityLoader<? extends CachedEntity> entityLoader = AllEntityLoaders.getEntityLoader(entity.getClass());

                // Only loaders of type TimestampedEntityLoader provide a date, so entities with
                // any other loader can never be reported.
                if (entityLoader instanceof TimestampedEntityLoader) {
                    TimestampedEntityLoader<? super CachedEntity> timestampedEntityLoader =
                            (TimestampedEntityLoader<? super CachedEntity>) entityLoader;
                    Date date = timestampedEntityLoader.getDateFunction().apply(entity);

                    // Null dates are ignored, and a date equal to the period start is not before
                    // it, so it passes. Example: with the period starting on the 10th and entities
                    // dated the 8th and the 5th in any order, the entity dated the 5th is kept as
                    // badEntity.
                    if (date != null && date.before(periodStartDate) && (badEntity == null || date.before(badEntityDate))) {
                        badEntity = entity;
                        badEntityDate = date;
                    }
                }
            } catch (RuntimeException | Error e) {
                // Attaches the entity's class, id and text as a suppressed exception before
                // rethrowing, so the failing entity can be identified.
                DataProcessorUtil.addSuppressedDetails(e, entity, CurrentPeriodChecker.class, "validate");
                throw e;
            }

        }

        if (badEntity != null) {
            // The target node type decides which application brand the message names.
            boolean chainNode = replicationContext.getSourceTargetPair().getTarget().isChainNode();
            String entityString = String.valueOf(badEntity);
            final MissingReference missingReference = missingReferences.get(badEntity.getId());
            // A missing reference recorded for the earliest bad entity produces a different
            // factory call, with the reference appended to the entity text and to the exception
            // detail.
            if (missingReference != null) {
                final String entityInfoString = String.format("%s (%s)", entityString, missingReference);
                throw DisplayableException.message(RestoServerErrors.OneOfObjectsCanNotBeLoaded,
                        DateUtils.DATE_FORMAT.format(badEntityDate),
                        chainNode ? BrandInfo.CHAIN_APP_WIN : BrandInfo.OFFICE_APP_WIN,
                        DateUtils.DATE_FORMAT.format(periodStartDate),
                        entityInfoString).
                        format("Attempt to fix missing reference error (%s) failed", missingReference);
            }
            throw DisplayableException.error(RestoServerErrors.OneOfObjectsCanNotBeLoaded,
                    DateUtils.DATE_FORMAT.format(badEntityDate),
                    chainNode ? BrandInfo.CHAIN_APP_WIN : BrandInfo.OFFICE_APP_WIN,
                    DateUtils.DATE_FORMAT.format(periodStartDate),
                    entityString);
        }
    }
}
