/*
 * Holds one document received from EGAIS together with the UTM and sender identifiers and an
 * optional reply id. The sender and the document are fixed at construction, while the source id
 * and the reply id can be changed afterwards through setters.
 */
package resto.external.egais.transfer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.external.egais.dto.generated.Documents;

/**
 * Данные полученные от сервера ЕГАИС.
 */
public class EgaisReceivedData {
	/** Идентификатор UTM. */
	@NotNull
	private String sourceRarId;

	/** Идентификатор предприятия отправителя. */
	@NotNull
	private String senderRarId;

	/** Разобранный по внешней схеме документ. */
	@NotNull
	private Documents document;

	/** Идентификатор ответа. */
	@Nullable
	private String replyId;

	/**
	 * The reply id is not taken here and stays null until setReplyId is called.
	 */
	public EgaisReceivedData(@NotNull String sourceRarId, @NotNull String senderRarId,
			@NotNull Documents document) {

		this.sourceRarId = sourceRarId;
		this.senderRarId = senderRarId;
		this.document = document;
	}

	@NotNull
	public String getSourceRarId() {
		return sourceRarId;
	}

	public void setSourceRarId(@NotNull String sourceRarId) {
		this.sourceRarId = sourceRarId;
	}

	@NotNull
	public String getSenderRarId() {
		return senderRarId;
	}

	@NotNull
	public Documents getDocument() {
		return document;
	}

	@Nullable
	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(@Nullable String replyId) {
		this.replyId = replyId;
	}

	@Override
	public String toString() {
		// The parsed document is left out of the text, so only the identifiers and the reply id
		// appear in logs.
		return "EgaisReceivedData{" +
				"sourceRarId='" + sourceRarId + '\'' +
				", senderRarId='" + senderRarId + '\'' +
				", replyId='" + replyId + '\'' +
				'}';
	}
}
