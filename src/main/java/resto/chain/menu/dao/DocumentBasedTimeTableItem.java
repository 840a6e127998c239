/*
 * Mapped superclass for time-table items created from a document: it stores that document's id and
 * number next to the applying date held by the parent class. Both values are copied once, in the
 * constructor.
 */
package resto.chain.menu.dao;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.documents.AbstractDocument;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class DocumentBasedTimeTableItem<TDoc extends AbstractDocument<?>, TItemKey>
		extends AbstractKeyedTimeTableItem<TItemKey>
		implements WithDocumentIdNumberNotNull {

	/**
	 * Extracts an item's document id, for use where a Guava Function is expected.
	 */
	public static final Function<DocumentBasedTimeTableItem<?, ?>, Guid> FUNCTION_DOCUMENT_ID =
			item -> item.getDocumentId();

	/**
	 * Criteria property named "documentId", used to filter items by the id of their source document.
	 */
	public static final Property<Guid> DOCUMENT_ID = new Property<>("documentId");

	@NotNull
	@org.jetbrains.annotations.NotNull
	@Type(type = "resto.db.hibernate.type.GuidType")
	@Column(name = "documentId")
	private Guid documentId;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private String documentNumber;

	/**
	 * The no-arg constructor leaves both fields null; with field access they are later set
	 * directly from the mapped columns, so a freshly built instance can return null despite the
	 * annotations.
	 */
	@ConstructorWithoutArgs
	@SuppressWarnings("unused")
	protected DocumentBasedTimeTableItem() {
		this.documentId = null;
		this.documentNumber = null;
	}

	/**
	 * The document number is copied, so a later change to the document's number does not reach
	 * items already created.
	 */
	protected DocumentBasedTimeTableItem(@org.jetbrains.annotations.NotNull TDoc document, Date applyingDate) {
		super(applyingDate);

		this.documentId = document.getId();
		this.documentNumber = document.getDocumentNumber();
	}

	@org.jetbrains.annotations.NotNull
	@Override
	public Guid getDocumentId() {
		return documentId;
	}

	@org.jetbrains.annotations.NotNull
	@Override
	public String getDocumentNumber() {
		return documentNumber;
	}
}
