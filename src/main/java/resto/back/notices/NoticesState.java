/*
 * Persisted singleton that records when the notices last changed, so clients can tell whether to
 * reload them. Every create, update or delete of a notice refreshes the date through
 * refreshDateUpdate.
 */
package resto.back.notices;

import java.util.Date;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Состояние оповещений
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class NoticesState extends PersistedEntity {

    /**
     * When a notice was last created, changed or deleted.
     */
    private Date dateUpdate;

    protected NoticesState() {
        super(PredefinedGuids.NOTICES_STATE.getId());
    }

    /**
     * The single state stored under its predefined id, created when none exists yet.
     */
    @Transactional
    public static NoticesState getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getOrCreateSingleton(NoticesState.class, () -> {
            NoticesState state = new NoticesState();
            state.setCreated(new Date());
            state.dateUpdate = new Date();
            return state;
        });
    }

    public void refreshDateUpdate() {
        updating();
        dateUpdate = new Date();
        update();
    }
}
