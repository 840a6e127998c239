/*
 * Records that a product was cooked: a stock event stored under discriminator COOK that adds the
 * employee who cooked it to the shared fields of ProductStockEvent.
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

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.config.Group;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.User;

/**
 * Продукт приготовлен
 *
 */

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@DataClass
@Inheritance
@DiscriminatorValue("COOK")
public class ProductStockCookingEvent extends ProductStockEvent {

	@Column(name = "employee")
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@NotNull
	private User cookingUser;

	/**
	 * cookingDate is passed to the base class as the event date, so getDate on this event returns
	 * the cooking time.
	 */
	public ProductStockCookingEvent(Guid id, @NotNull Date cookingDate, @NotNull Date dateCreated, @NotNull Group group, @NotNull BigDecimal amount, @NotNull Product product, @NotNull final User cookingUser) {
		super(id, cookingDate, dateCreated, group, amount, product);
		this.cookingUser = cookingUser;
	}

	@NotNull
	public User getCookingUser() {
		return cookingUser;
	}

	protected ProductStockCookingEvent() {
		cookingUser = null;
	}
}
