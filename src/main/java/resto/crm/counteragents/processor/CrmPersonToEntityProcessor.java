/*
 * Base for processors that keep a persisted entity of type T in step with one CRM person held in a
 * CrmPersonWrapper. Save/update and deletion requests are handed straight to the internal routines
 * inherited from CrmEntityProcessor. The inherited specific-update hook is sealed here and
 * forwards to updateByCrmPerson, which each subclass must supply. The wrapper and entity manager
 * are fixed at construction and shared with subclasses through the accessors and the protected em
 * field.
 */
package resto.crm.counteragents.processor;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmPerson;
import resto.db.EntityManager;
import resto.db.PersistedEntity;

public abstract class CrmPersonToEntityProcessor<T extends PersistedEntity, W extends AbstractEnityWrapper<T>> extends CrmEntityProcessor<T, W> implements CrmPersonProcessor {
    protected CrmPersonToEntityProcessor(@NotNull CrmPersonWrapper crmPerson, @NotNull EntityManager em) {
        super();
        this.crmPerson = crmPerson;
        this.em = em;
    }

    @NotNull
    public CrmPersonWrapper getPersonWrapper() {
        return crmPerson;
    }

    @NotNull
    public CrmPerson getCrmPersonSaved() {
        // Reads the person through the entity manager by the wrapped person's id, rather than
        // returning the instance held in the wrapper.
        return em.getStrict(CrmPerson.class, this.crmPerson.getCrmPerson().getId());
    }

    @Override
    public void processSaveOrUpdate() {
        processSaveOrUpdateInternal();
    }

    @Override
    public void processDeletion() {
        processDeletionInternal();
    }

    @Override
    protected final void updateBySpecific(@NotNull T savedEntity, @NotNull W wrapper) {
        updateByCrmPerson(savedEntity, wrapper);
    }

    /**
     * Protected abstract method for mandatory entity updating in process save operation by {@link CrmPersonWrapper instance context}
     *
     * @param savedEntity      actual {@link T custom entity}
     * @param wrapper          {@link W custom entity} populate information
     */
    protected abstract void updateByCrmPerson(@NotNull T savedEntity, @NotNull W wrapper);

    @NotNull
    private final CrmPersonWrapper crmPerson;

    @NotNull
    protected final EntityManager em;
}
