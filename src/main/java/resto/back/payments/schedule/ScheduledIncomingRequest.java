/*
 * Request document that describes a schedule of incoming payments: its number, incoming date,
 * name, start and end dates, period and sum. All of these are handed to the abstract base. The
 * class reports the incoming-request document type and the incoming payment type, and it keeps no
 * line items.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class ScheduledIncomingRequest extends AbstractScheduledPaymentRequest {

	/** Хибернейт */
	@ConstructorWithoutArgs
	protected ScheduledIncomingRequest() {}
	
	public ScheduledIncomingRequest(@NotNull final Guid id,
			@NotNull final String documentNumber,
			@NotNull final Date dateIncoming,
			@NotNull final String name,
			@NotNull final Date start,
			@NotNull final Date end,
			@NotNull final ScheduledPeriod period,
			@NotNull final BigDecimal sum) {
		// Every argument goes straight to the base constructor, so any validation or derivation of
		// the schedule happens there.
		super(id, documentNumber, dateIncoming, name, start, end, period, sum);
	}
	
	@Override
	public DocumentType getType() {
		return DocumentType.SCHEDULED_INCOMING_REQUEST;
	}

	@Override
	@NotNull
	public ScheduledPaymentType getPaymentType() {
		return ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT;
	}

	/**
	 * Intentionally empty, so any item passed in is discarded and the request stays without
	 * document items.
	 */
	@Override
	public void addItem(@NotNull DocumentItem.None item) {}
}
