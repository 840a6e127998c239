/*
 * Reads from the database the documents made from a production order: the internal transfers
 * that carry the order's id, with or without the deleted ones.
 */
package resto.chain.production.dao;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.store.InternalTransfer;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedCriteria;

public class ProductionDao {

    private static final Property<Guid> ID_PRODUCTION_ORDER = new Property<>("idProductionOrder");

    @NotNull
    public List<InternalTransfer> getByProductionOrderId(@NotNull Guid productionOrderId, boolean includeDeleted) {
        return HibernateSession.execReadonly(() -> {
            TypedCriteria<InternalTransfer> criteria = TypedCriteria.forClass(InternalTransfer.class)
                    .add(ID_PRODUCTION_ORDER.isEqualTo(productionOrderId));
            if (!includeDeleted) {
                Criterion notDeleted = AbstractDocument.STATUS.isNotEqualTo(DocumentStatus.DELETED);
                criteria.add(notDeleted);
            }
            return criteria.list();
        });
    }
}
