/*
 * Holds the identifier of a client's price category. The id is final and is set only by a
 * constructor, with no setter to change it afterwards.
 */
package resto.frontDelivery.dto.clientPriceCategory;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Прайс-категория клиента.
 */
@DataClass
public class ClientPriceCategoryDto {
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Guid id;

	public ClientPriceCategoryDto() {
		this.id = null;
	}

	public ClientPriceCategoryDto(@org.jetbrains.annotations.NotNull Guid id) {
		this.id = id;
	}


	@org.jetbrains.annotations.NotNull
	public Guid getId() {
		return id;
	}
}
