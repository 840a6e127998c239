/*
 * Persisted line item of a shop write-off that adds a sale sum, volume, marks, the source bRegId
 * and internal write-off liters to the shared document item, all of them optional.
 * EgaisShopWriteoff matches its marks, bRegId, amount and volume when it processes marks, finds
 * items or builds repeal items. All accessors read and write the fields directly.
 */
package resto.external.egais.model.shop;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisSourceBRegIdItem;
import resto.external.egais.model.EgaisVolumeItem;
import resto.external.egais.model.markinfo.EgaisMark;

@Entity
@Access(AccessType.FIELD)
public class EgaisShopWriteoffItem extends EgaisAbstractDocumentItem implements EgaisSourceBRegIdItem, EgaisVolumeItem {

	@DefaultNull
	@Nullable
	private BigDecimal sumSale;

	@DefaultNull
	@Nullable
	private Integer volume;

	/**
	 * The whole mark list is written to one column through XMLSerializableType, with className and
	 * fieldName passed as parameters. The write-off's lookups treat a null list and an empty one
	 * alike.
	 */
	@Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters={
			@Parameter(name="className", value="EgaisShopWriteoffItem"),
			@Parameter(name="fieldName", value="marks")
	})
	@Nullable
	private List<EgaisMark> marks;

	@Nullable
	private String bRegId; //бРегID списанной позиции

	@DefaultNull
	@Nullable
	private BigDecimal internalWriteoffLiters;

	@ConstructorWithoutArgs(publicInSharp = true)
	protected EgaisShopWriteoffItem() {
	}

	public EgaisShopWriteoffItem(Guid id,
			int num, @NotNull EgaisProductInfo productInfo,
			@Nullable BigDecimal sumSale,
			@Nullable String bRegId,
			@Nullable List<EgaisMark> marks,
			@Nullable Product product,
			@Nullable BigDecimal internalWriteoffLiters
	) {
		// Volume is not a constructor argument and stays null until setVolume is called; the
		// amount is also left to the inherited setters.
		super(id, num, productInfo, product);
		this.sumSale = sumSale;
		this.bRegId = bRegId;
		this.marks = marks;
		this.internalWriteoffLiters = internalWriteoffLiters;
	}

	@Nullable
	public BigDecimal getSumSale() {
	    return sumSale;
    }

	public void setSumSale(@Nullable BigDecimal sumSale) {
	    this.sumSale = sumSale;
    }

	@Nullable
	@Override
	public Integer getVolume() {
		return volume;
	}

	public void setVolume(@Nullable Integer volume) {
		this.volume = volume;
	}

	@Nullable
	@Override
	public String getSourceBRegId() {
		// Delegates to getBRegId, so the interface and direct callers always see the same value.
		return getBRegId();
	}

	@Nullable
	public String getBRegId() {
		return bRegId;
	}

	public void setBRegId(@Nullable String bRegId) {
		this.bRegId = bRegId;
	}

	@Nullable
	public List<EgaisMark> getMarks() {
		return marks;
	}

	public void setMarks(@Nullable List<EgaisMark> marks) {
		this.marks = marks;
	}

	@Nullable
	public BigDecimal getInternalWriteoffLiters() {
		return internalWriteoffLiters;
	}

	public void setInternalWriteoffLiters(@Nullable BigDecimal internalWriteoffLiters) {
		this.internalWriteoffLiters = internalWriteoffLiters;
	}
}
