/*
 * Request document describing a schedule of outgoing payments, with its number, incoming date,
 * name, start and end dates, period and sum passed to the abstract base. It reports the
 * payment-request document type and the outgoing payment type, and it keeps no line items.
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
public class ScheduledPaymentRequest extends AbstractScheduledPaymentRequest {

	/** Хибернейт */
	@ConstructorWithoutArgs
	protected ScheduledPaymentRequest() {}
	
	public ScheduledPaymentRequest(@NotNull final Guid id,
			@NotNull final String documentNumber,
			@NotNull final Date dateIncoming,
			@NotNull final String name,
			@NotNull final Date start,
			@NotNull final Date end,
			@NotNull final ScheduledPeriod period,
			@NotNull final BigDecimal sum) {
		// The base constructor receives every argument unchanged, so this subclass adds only the
		// type overrides.
		super(id, documentNumber, dateIncoming, name, start, end, period, sum);
	}
	
	@NotNull
	@Override
	public ScheduledPaymentType getPaymentType() {
		return ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
	}
	
	@Override
	public DocumentType getType() {
		return DocumentType.SCHEDULED_PAYMENT_REQUEST;
	}
	/**
	 * The empty addItem override drops every item, so this request never holds document items.
	 */
	@Override
	public void addItem(@NotNull DocumentItem.None item) {}
}
