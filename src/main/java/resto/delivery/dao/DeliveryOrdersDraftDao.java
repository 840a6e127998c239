/*
 * Saves, lists and deletes drafts tied to a delivery order through the current Hibernate session.
 * Only the save and delete methods are marked write = true. Drafts are found either by their
 * source order or by revision.
 */
package resto.delivery.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderDraft;
import resto.rpc.UsesDB;
import resto.validate.Validator;

public class DeliveryOrdersDraftDao {

	@UsesDB(requiresSync = false, write = true)
	public void saveOrUpdateDeliveryOrderDraft(@NotNull DeliveryOrderDraft deliveryOrderDraft) {
		// Validation runs before the draft is handed to saveOrUpdate.
		Validator.validate(deliveryOrderDraft);

		HibernateSession.get().saveOrUpdate(deliveryOrderDraft);
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public Collection<DeliveryOrderDraft> getAllDeliveryOrdersDrafts(@NotNull DeliveryOrder sourceDeliveryOrder) {
		// Returns every draft whose DELIVERY_ORDER is the given order, with no ordering applied.
		return TypedCriteria.forClass(DeliveryOrderDraft.class)
				.add(DeliveryOrderDraft.DELIVERY_ORDER.isEqualTo(sourceDeliveryOrder))
				.list();
	}

	@UsesDB(requiresSync = false, write = true)
	public void removeDeliveryOrderDraft(@NotNull DeliveryOrderDraft deliveryOrderDraft) {

		HibernateSession.get().delete(deliveryOrderDraft);
	}

	@UsesDB(requiresSync = false)
	@NotNull
	public Collection<DeliveryOrderDraft> getAllDeliveryOrderDrafts(int revision) {
		// Its name differs from getAllDeliveryOrdersDrafts by one letter. This one filters by
		// revision number, not by source order, and HibernateUtil.getAllByRevision does the
		// filtering.
		return HibernateUtil.getAllByRevision(DeliveryOrderDraft.class, revision);
	}

}
