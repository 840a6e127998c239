/*
 * Looks up discount card types and discount cards through the EntityManager service, fetched from
 * the service locator on each call. Finding a card by slip scans every not-deleted card in memory.
 */
package resto.delivery.dao;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;

public class DeliveryDiscountDao {

	@NotNull
	public List<DiscountCardType> getDiscountCardTypes() {
		EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
		return em.getAllNotDeletedCopy(DiscountCardType.class);
	}

	@Nullable
	public DiscountCardType getDiscountCardType(Guid id) {
		EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
		return em.get(DiscountCardType.class, id);
	}

	@Nullable
	public DiscountCard getDiscountCard(@NotNull String slip) {
		// StringUtils.isEmpty is true for both null and "", so an empty slip throws the same
		// NullPointerException as a null one.
		if (StringUtils.isEmpty(slip)) {
			throw new NullPointerException("slip can't be null");
		}
		EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
		List<DiscountCard> discountCards = em.getAllNotDeletedCopy(DiscountCard.class);
		// The scan is linear and the first card whose slip matches wins. Entries without a card
		// object are skipped, and no match returns null.
		for (DiscountCard c : discountCards) {
			if (c.getCard() != null && slip.equals(c.getCard().getSlip())) {
				return c;
			}
		}
		return null;
	}


}
