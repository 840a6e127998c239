/*
 * Immutable bundle of what is sent to EGAIS: the sender identifier, the document name, the parsed
 * document and an optional post-marshalling hook. All fields are final and are set only by the
 * constructor.
 */
package resto.external.egais.transfer;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.external.egais.dto.generated.Documents;

/**
 * Данные для отправки на сервер ЕГАИС.
 */
public class EgaisSendData {
	/** Идентификатор предприятия отправителя. */
	@NotNull
	private final String senderRarId;

	/** Название документа. */
	@NotNull
	private final String documentName;

	/** Разобранный по внешней схеме документ. */
	@NotNull
	private final Documents document;

	/** Функция, которая будет вызываться с xml строкой, после маршалинга документа. */
	@Nullable
	private final Function<String, String> postMarshaller;



	/**
	 * Only postMarshaller may be null; the other three arguments are annotated as required.
	 */
	public EgaisSendData(@NotNull String senderRarId, @NotNull String documentName, @NotNull Documents document,
		@Nullable Function<String, String> postMarshaller) {
		this.senderRarId = senderRarId;
		this.documentName = documentName;
		this.document = document;
		this.postMarshaller = postMarshaller;
	}

	@NotNull
	public String getSenderRarId() {
		return senderRarId;
	}

	@NotNull
	public String getDocumentName() {
		return documentName;
	}

	@NotNull
	public Documents getDocument() {
		return document;
	}

	/**
	 * May be null, so callers must check it before applying it to the marshalled XML.
	 */
	@Nullable
	public Function<String, String> getPostMarshaller() {
		return postMarshaller;
	}
}
