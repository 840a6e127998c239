/*
 * Maps each import action to the processor-chain hooks it fires. perform runs the chain's
 * before-hook: saving or updating for SAVE_OR_UPDATE, deletion for DELETE. afterEntitiesProcessed
 * runs the matching after-hook. A caller uses the same constant and chain for both calls on an
 * entity, first perform and later afterEntitiesProcessed.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.replication.processor.DataProcessorsChain;

/**
 * Действия с импортированными объектами. 
 */
public enum EntityImportAction {
    SAVE_OR_UPDATE {
        @Override
        public <T extends CachedEntity> void perform(
                @NotNull T o, @NotNull final DataProcessorsChain processorsChain
        ){
            // The entity goes through every processor's before-saving step in the chain.
            processorsChain.beforeEntitySavingOrUpdating(o);

        }

        @Override
        public <T extends CachedEntity> void afterEntitiesProcessed(
                @NotNull T o, @NotNull final DataProcessorsChain processorsChain
        ) {
            processorsChain.afterEntitySavedOrUpdated(o);
        }
    },
    DELETE {
        @Override
        public <T extends CachedEntity> void perform(
                @NotNull T o, @NotNull final DataProcessorsChain processorsChain
        ){
            // The entity goes through every processor's before-deletion step in the chain.
            processorsChain.beforeEntityDeletion(o);
        }

        @Override
        public <T extends CachedEntity> void afterEntitiesProcessed(
                @NotNull T o, @NotNull final DataProcessorsChain processorsChain
        ) {
            processorsChain.afterEntityDeleted(o);
        }
    };

    /**
     * Every constant must supply both methods, and each pairs a before-hook with its matching
     * after-hook on the same chain.
     */
    public abstract <T extends CachedEntity> void perform(
            @NotNull final T o,
            @NotNull final DataProcessorsChain processorsChain);

    public abstract <T extends CachedEntity> void afterEntitiesProcessed(
            @NotNull T o, @NotNull final DataProcessorsChain processorsChain
    );
}
