/*
 * Copies the id and name of a ProductSize into a mutable object whose fields can later be replaced
 * through setters.
 */
package resto.frontDelivery.dto.product;

import javax.validation.constraints.NotNull;

import resto.back.store.ProductSize;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * DTO для размера блюда (фронтдоставки)
 */
@DataClass
public class ProductSizeDto {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private Guid id;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private String name;

	public ProductSizeDto(@org.jetbrains.annotations.NotNull ProductSize productSize) {
		// Values are read once here, so later changes to productSize are not reflected; a null
		// productSize throws NullPointerException on this call.
		id = productSize.getId();
		name = productSize.getName();
	}

	@SuppressWarnings("UnusedDeclaration")
	protected ProductSizeDto() {
		id = null;
		name = null;
	}

	@org.jetbrains.annotations.NotNull
	public Guid getId() {
		return id;
	}

	/**
	 * Setters store values without null checks.
	 */
	public void setId(@org.jetbrains.annotations.NotNull Guid id) {
		this.id = id;
	}

	@org.jetbrains.annotations.NotNull
	public String getName() {
		return name;
	}

	public void setName(@org.jetbrains.annotations.NotNull String name) {
		this.name = name;
	}
}
