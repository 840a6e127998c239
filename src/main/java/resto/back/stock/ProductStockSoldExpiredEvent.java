/*
 * Records that a product was sold or written off, stored under discriminator EXPIRE, and keeps the
 * cooking and expiration dates of that product next to the shared stock fields.
 */
package resto.back.stock;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.config.Group;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Продукт продан или списался
 *
 */

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@DataClass
@Inheritance
@DiscriminatorValue("EXPIRE")
public class ProductStockSoldExpiredEvent extends ProductStockEvent{
	@Column(name = "cookingDate")
	@NotNull
	private Date cookingDate;

	@Column(name = "expirationDate")
	@NotNull
	private Date expirationDate;

	/**
	 * saleDate becomes the base event date. The parameter order differs from the base constructor:
	 * expirationDate sits between dateCreated and group, so callers must not pass arguments by
	 * position as for the base class.
	 */
	public ProductStockSoldExpiredEvent(Guid id, @NotNull Date saleDate, @NotNull Date dateCreated, @NotNull Date expirationDate, @NotNull Group group, @NotNull BigDecimal amount, @NotNull Product product, @NotNull Date cookingDate) {
		super(id, saleDate, dateCreated, group, amount, product);
		this.cookingDate = DateUtils.copyDateNotNull(cookingDate);
		this.expirationDate = DateUtils.copyDateNotNull(expirationDate);
	}

	/**
	 * Persistence-only constructor that leaves both dates null.
	 */
	protected ProductStockSoldExpiredEvent(){}

	/**
	 * Returns the base event date, which the constructor took from saleDate.
	 */
	@NotNull
	public Date getSaleDate() {
		return getDate();
	}

	@NotNull
	public Date getExpirationDate() {
		return DateUtils.copyDateNotNull(expirationDate);
	}

	@NotNull
	public Date getCookingDate() {
		return DateUtils.copyDateNotNull(cookingDate);
	}
}
