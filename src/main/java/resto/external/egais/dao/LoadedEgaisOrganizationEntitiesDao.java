/*
 * Looks up EGAIS organization entities by client reg id through one view registered on the entity
 * manager, and creates and saves a new entity when a lookup finds none. The manager is also kept
 * so that getAll can read every organization straight from it.
 */
package resto.external.egais.dao;

import com.google.common.collect.Ordering;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class LoadedEgaisOrganizationEntitiesDao {
    private final DefaultIndexedView<
            EgaisOrganizationEntity,  // TValue
            String,  // ClientRegId
            Guid, Guid> indexOrgByClientRegId;

    private final AbstractMemoryEntityManager em;

    /// public methods

    public LoadedEgaisOrganizationEntitiesDao(final @NotNull AbstractMemoryEntityManager entityManager) {

        // Every organization is indexed, keyed by client reg id, with the trailing flag true as
        // for the other lookups read through getUniqueElement.
        indexOrgByClientRegId = new DefaultIndexedView<>(
                "EgaisOrganizationEntity_clientRegId",
                EgaisOrganizationEntity::getClientRegId,
                IndexHashingStrategy.EQUALITY,
                (value) -> true,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), true);

        entityManager.addIndexedView(EgaisOrganizationEntity.class, indexOrgByClientRegId);
        this.em = entityManager;
    }

    public Collection<EgaisOrganizationEntity> getAll() {
        // Reads straight from the manager rather than through the view.
        return em.getAll(EgaisOrganizationEntity.class);
    }

    @Nullable
    public EgaisOrganizationEntity getByClientRegId(final @NotNull String clientRegId) {
        return indexOrgByClientRegId.getUniqueElement(clientRegId);
    }


    @NotNull
    public EgaisOrganizationEntity getOrCreateByClientRegId(final @NotNull String clientRegId,
                                                            final @NotNull String name) {

        // The name is used only on creation: when the reg id is already known, the stored entity
        // comes back with its own name, so a call that passes a new name changes nothing.
        EgaisOrganizationEntity result = getByClientRegId(clientRegId);

        if (result == null) {
            result = new EgaisOrganizationEntity(Guid.next(), clientRegId, name);
            result.save();
        }

        return result;
    }
}
