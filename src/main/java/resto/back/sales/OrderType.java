/*
 * A named, localizable order type that is cached as a root entity and bound to a service type. A
 * flag marks whether this type is the default for its service type. Both fields can be changed
 * through setters.
 */
package resto.back.sales;

import org.jetbrains.annotations.NotNull;

import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class OrderType extends LocalizableNamePersistedEntity {

	@NotNull
	@Updatable
	private OrderServiceType orderServiceType;

	/**
	 * Stored with a default of false when no value is given.
	 */
	@NotNull
	@DefaultBool(false)
	@Updatable
	private Boolean defaultForServiceType;

	public OrderType() {}

	public OrderType(Guid id, @NotNull String name, @NotNull OrderServiceType serviceType, @NotNull Boolean defaultForServiceType) {
		super(id, name);
		this.orderServiceType = serviceType;
		this.defaultForServiceType = defaultForServiceType;
	}

	public OrderType(Guid id, @NotNull LocalizableValue name, @NotNull OrderServiceType serviceType, @NotNull Boolean defaultForServiceType) {
		super(id, name);
		this.orderServiceType = serviceType;
		this.defaultForServiceType = defaultForServiceType;
	}

	@NotNull
	public OrderServiceType getOrderServiceType() {
		return orderServiceType;
	}

	public void setOrderServiceType(@NotNull OrderServiceType orderServiceType) {
		this.orderServiceType = orderServiceType;
	}

	@NotNull
	public Boolean getDefaultForServiceType() {
		return defaultForServiceType;
	}

	public void setDefaultForServiceType(@NotNull Boolean defaultForServiceType) {
		this.defaultForServiceType = defaultForServiceType;
	}
}
