/*
 * Persistent entity recording a balance for one product at one delivery terminal, with a deleted
 * flag that marks the row removed instead of deleting it. The terminal is held both as a raw id,
 * which is the column written, and as a read-only association loaded from that same column. The
 * constructor and setDeliveryTerminal set both together so they stay consistent. An index on
 * terminal id and product supports lookups by that pair.
 */
package resto.delivery.stopList;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.store.Product;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.terminal.DeliveryTerminal;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(columnNames = {"deliveryTerminalId", "product"}))
public class DeliveryStopListItem extends CachedEntity {
	// These property names match the field names below, so renaming a field means updating its
	// constant too.
	public static final Property<Guid> DELIVERY_TERMINAL_ID = new Property<Guid>("deliveryTerminalId");
	public static final Property<Product> PRODUCT = new Property<Product>("product");
    public static final Property<Boolean> DELETED = new Property<Boolean>("deleted");

	@Type(type= "resto.db.hibernate.type.GuidType")
	@DefaultNull
	private Guid deliveryTerminalId;

	// Shares the deliveryTerminalId column but is neither inserted nor updated, so only the raw id
	// field decides what is stored; setting this field alone would not change the saved terminal.
	@ManyToOne
	@JoinColumn(name = "deliveryTerminalId", updatable = false, insertable = false, referencedColumnName = "id")
	@NotNull
	@org.jetbrains.annotations.NotNull
    private DeliveryTerminal deliveryTerminal;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
	private Product product;

	@Column
    @NotNull
    @org.jetbrains.annotations.NotNull
	private BigDecimal balance;

	@Column
	@NotNull
	private boolean deleted;

    // Used only for creating instances before fields are filled from storage; it leaves every
    // field unset.
    @ConstructorWithoutArgs
	protected DeliveryStopListItem() {
	}

	public DeliveryStopListItem(@org.jetbrains.annotations.NotNull DeliveryTerminal deliveryTerminal,
			@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal balance) {
		// Each new item gets a freshly generated Guid, and deleted starts as false by Java
		// default.
		super(Guid.next());
		this.deliveryTerminal = deliveryTerminal;
		this.deliveryTerminalId = deliveryTerminal.getId();
		this.product = product;
		this.balance = balance;
	}

    // Always returns zero, whatever the balance.
    public int getItemsCount() {
        return 0;
    }

	@org.jetbrains.annotations.NotNull
	public DeliveryTerminal getDeliveryTerminal() {
		return deliveryTerminal;
	}

	// Updates the id as well, because the id field is the only one persisted for this column.
	public void setDeliveryTerminal(@org.jetbrains.annotations.NotNull DeliveryTerminal deliveryTerminal) {
		this.deliveryTerminal = deliveryTerminal;
		this.deliveryTerminalId = deliveryTerminal.getId();
	}

	@org.jetbrains.annotations.NotNull
	public Product getProduct() {
		return product;
	}

	public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
		this.product = product;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(@org.jetbrains.annotations.NotNull BigDecimal balance) {
		this.balance = balance;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Guid getDeliveryTerminalId() {
		return deliveryTerminalId;
	}
}
