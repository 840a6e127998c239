/*
 * Describes, for each group of transaction types, whether its transactions are replicated, whether
 * they are editable, and which field names may still be changed; only FRONT lists any such names.
 */
package resto.back.accounting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Группы типов транзакций.
 * Транзакции могут быть репликированные (между предприятиями сети)
 * и локально-созданые. Транзакции могут быть редактируемые и нет.
 * Отсюда получаем 4 вариации, но на деле используются только три.
 */
enum TransactionTypeGroup {

	/**
	 * Транзакция генерируется автоматически в момент создания соответствующего документа.
	 */
	AUTO_DOC(Replicated.FALSE, Editable.FALSE),
	
	/**
	 * Транзакция генерируется автоматически, но не связана напрямую с каким-либо документом
	 * (например, перемещения при автосписании запасов).
	 */
	AUTO_NO_DOC(Replicated.FALSE, Editable.FALSE),

	/**
	 * Транзакция генерируется при проведении <<Z>> в кассовом модуле,
	 * изначально она является репликированной.
	 * В транзакции могут быть изменены только {@link AccountingTransaction#comment},
	 * {@link AccountingTransaction#cashFlowCategory} и {@link AccountingTransaction#conception}.
	 */
	FRONT(Replicated.TRUE, Editable.FALSE, "comment", "conception", "cashFlowCategory"),
	
	/**
	 * Транзакция созданная бэком вручную.
	 */
	MANUAL(Replicated.TRUE, Editable.TRUE);

	@NotNull
	private final Replicated replicated;
	@NotNull
	private final Editable editable;
	@NotNull
	private final Set<String> editableFields;

	TransactionTypeGroup(@NotNull Replicated replicated, @NotNull Editable editable, @NotNull String... editableFields) {
		this.replicated = replicated;
		this.editable = editable;
		// Copies the varargs into an unmodifiable set, so a group given no names gets an empty set
		// rather than null, and callers cannot alter it.
		this.editableFields = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(editableFields)));
	}

	boolean isReplicated() {
		return replicated == Replicated.TRUE;
	}

	boolean isEditable() {
		return editable == Editable.TRUE;
	}

	@NotNull
	Set<String> getEditableFields() {
		return editableFields;
	}


	/**
	 * Two-value private enums stand in for booleans, so each constant's arguments read as
	 * Replicated.FALSE or Editable.TRUE instead of a bare true or false in a fixed position.
	 */
	private enum Replicated {
		TRUE,
		FALSE
	}

	private enum Editable {
		TRUE,
		FALSE
	}
}
