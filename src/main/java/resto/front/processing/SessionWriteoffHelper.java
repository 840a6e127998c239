/*
 * Finishes a cash session's partially processable store documents and computes document dates for
 * sale events. On session close it loads the session's non-deleted documents, and inside a
 * StoreSessionTemplate run it makes each one editable. It moves a document's date to the close
 * time when the document type's default time is session end, and deletes documents left without
 * items.
 */
package resto.front.processing;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.DefaultDocumentTime;
import resto.back.store.DocumentTimeType;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Functions;

public class SessionWriteoffHelper {

	/**
	 * Computed once at class load by checking which document classes implement
	 * PartiallyProcessableDocument.
	 */
	public static final List<DocumentType> PARTIALLY_PROCESSABLE_DOCUMENT_TYPES = Functions.filter(
			Arrays.asList(DocumentType.values()),
			documentType -> PartiallyProcessableDocument.class.isAssignableFrom(documentType.getDocumentClass())
	);

	private SessionWriteoffHelper() {
	}

	public static void processSessionClosed(CloseSessionEvent closeSessionEvent) {
		Collection<PartiallyProcessableDocument<?, ?>> allDocuments = getDocumentsBySessionId(PARTIALLY_PROCESSABLE_DOCUMENT_TYPES, closeSessionEvent.getSessionId());

		// The documents are loaded before the template runs; only the per-document changes and
		// saves happen inside it.
		StoreSessionTemplate.create().exec(() -> {
			for (PartiallyProcessableDocument<?, ?> document : allDocuments) {
				processSessionClosedForDocument(document, closeSessionEvent);
			}
		});
	}

	/**
	 * Loads every document of each type from the period start onward and then filters in memory,
	 * so the cost grows with the period's document count, not the session's.
	 */
	public static Collection<PartiallyProcessableDocument<?, ?>> getDocumentsBySessionId(Iterable<DocumentType> documentTypes, Guid sessionId) {
		DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
		Date fromDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
		IntervalCriteria<Date> period = IntervalCriteria.greaterOrEqualsThan(fromDate);
		Collection<PartiallyProcessableDocument<?, ?>> docs = Lists.newArrayList();
		for (DocumentType documentType : documentTypes) {
			Class<? extends AbstractDocument<?>> documentClass = documentType.getDocumentClass();
			// Repeats the type check, so callers may pass any document types and those that are
			// not partially processable are skipped.
			if (PartiallyProcessableDocument.class.isAssignableFrom(documentClass)) {
				Collection<? extends AbstractDocument<?>> documents = documentsDao.getDocumentsReadOnly(documentClass, period);
				// The raw cast is sound only because the class was just checked as a
				// PartiallyProcessableDocument subtype.
				docs.addAll((Collection) documents);
			}
		}
		List<PartiallyProcessableDocument<?, ?>> sessionDocuments = docs.stream()
				.filter(d -> d.getStatus() != DocumentStatus.DELETED && sessionId.equals(d.getSessionId()))
				.collect(Collectors.toList());
		return sessionDocuments;
	}

	private static <TDoc extends PartiallyProcessableDocument<?, ?>> void processSessionClosedForDocument(TDoc doc, CloseSessionEvent closeSessionEvent) {
		// Made editable before any change, so both the date update and the deletion below act on a
		// writable document.
		doc.setEditable(true);
		reprocessBySessionCloseTimeIfNecessary(doc, closeSessionEvent);
		// Checked after any reprocessing, so a document emptied by it is also deleted.
		if (doc.getItems().isEmpty())
			doc.markDeleted(null, null);
	}

	private static <TDoc extends PartiallyProcessableDocument<?, ?>> void reprocessBySessionCloseTimeIfNecessary(TDoc doc, CloseSessionEvent closeSessionEvent) {
		DefaultDocumentTime timeSettings = DocumentService.getDefaultDocumentTime(doc.getType());
		// Types with no default time setting, or one not tied to session end, keep their date.
		if (timeSettings != null && timeSettings.getTimeType() == DocumentTimeType.SESSION_END_TIME && doc instanceof AbstractDocument) {
			AbstractDocument<?> abstractDocument = (AbstractDocument<?>) doc;
			// A close event without a close date throws here instead of saving a document with no
			// date.
			abstractDocument.setDateIncoming(Objects.requireNonNull(closeSessionEvent.getCloseDate()));
			doc.saveWithStatus(doc.getStatus());
		}
	}

	@NotNull
	public static ZonedDateTime calculateDateIncoming(@NotNull LocalDate dayIncoming, @NotNull LocalDateTime dateIncoming, @NotNull DocumentType documentType) {
		LocalDateTime localDateTime = DocumentService.getDocumentProcessingDate(documentType, dayIncoming, dateIncoming);
		// The processing date is zoned with the server's default zone, so the same local time
		// gives different instants on servers set to different zones.
		ZonedDateTime time = ZonedDateTime.of(localDateTime, ZoneId.systemDefault());
		return time;
	}

	public static ZonedDateTime calculateDateIncoming(@NotNull ItemSaleEvent event, @NotNull DocumentType documentType) {
		// An event without an open time falls back to the current local time.
		LocalDateTime openTime = event.getOpenTime() == null ? LocalDateTime.now() : DateUtils.toLocalDateTime(event.getOpenTime());
		return calculateDateIncoming(event.getLocalDate(), openTime, documentType);
	}

}
