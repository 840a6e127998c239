/*
 * Persisted line item of a shop transfer document that adds a required bRegId to the shared
 * document item. Unlike the write-off item, it is built with no product, and both of its amounts
 * come from the constructor.
 */
package resto.external.egais.model.shop;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;

@Entity
@Access(AccessType.FIELD)
public class EgaisShopTransferItem extends EgaisAbstractDocumentItem {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private String bRegId;

	@ConstructorWithoutArgs(publicInSharp = true)
	protected EgaisShopTransferItem() {
		bRegId = null;
	}

	public EgaisShopTransferItem(Guid id, int num,
			@org.jetbrains.annotations.NotNull EgaisProductInfo productInfo,
			@org.jetbrains.annotations.NotNull BigDecimal amount,
			@org.jetbrains.annotations.NotNull BigDecimal amountInPrimaryUnit,
			@org.jetbrains.annotations.NotNull String bRegId) {
		// The product is passed as null, so the item carries only product info; both amounts are
		// set through the inherited setters right after.
		super(id, num, productInfo, null);
		super.setAmount(amount);
		super.setAmountInPrimaryUnit(amountInPrimaryUnit);
		this.bRegId = bRegId;
	}

	@org.jetbrains.annotations.NotNull
	public String getBRegId() {
		return bRegId;
	}

	public void setBRegId(@org.jetbrains.annotations.NotNull String bRegId) {
		this.bRegId = bRegId;
	}

}
