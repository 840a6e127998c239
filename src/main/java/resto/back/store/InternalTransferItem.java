/*
 * Each instance is one line of an internal transfer. It passes product, amount, unit and an
 * optional source item id to its superclass and keeps a required back-reference to the owning
 * transfer, stored in the indexed transfer_id column.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "transfer_id"))
public class InternalTransferItem extends AbstractProductWithUnitDocumentItem {
	/**
	 * This field owns the link that InternalTransfer.items maps by the name "transfer".
	 */
	@ManyToOne
	@NotNull
	private @org.jetbrains.annotations.NotNull InternalTransfer transfer;

	protected InternalTransferItem() {
	}

	public InternalTransferItem(InternalTransfer transfer, int num, Product product, BigDecimal amount,
			MeasureUnit unit) {
		// With this shorter constructor the item has no source item id.
		this(transfer, num, product, amount, unit, null);
	}

	public InternalTransferItem(@org.jetbrains.annotations.NotNull InternalTransfer transfer, int num,
			Product product, BigDecimal amount, MeasureUnit unit, @Nullable Guid sourceItemId) {
		super(num, product, amount, unit, sourceItemId);
		this.transfer = transfer;
	}

	public @org.jetbrains.annotations.NotNull InternalTransfer getTransfer() {
		return transfer;
	}
}
