/*
 * Base for product charts that take effect from an applying date and are keyed by product in a
 * timetable. Subclasses own the item list. This class exposes it read-only, links each added item
 * back to the chart, and validate reports any item whose chart id differs from this chart's id.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.validate.ValidationInfo;

/**
 * Технологическая или калькуляционная карта.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
abstract public class AbstractProductChart<TItem extends AbstractProductChartItem> extends AbstractKeyedTimeTableItem<Product> {
	
	public static final Property<Product> PRODUCT = new Property<>("product");
	
	@ConstructorWithoutArgs
	protected AbstractProductChart() {
		// The no-argument constructor leaves product null despite the not-null annotations on the
		// field.
		product = null;
	}
	
	protected AbstractProductChart(Date applyingDate, @org.jetbrains.annotations.NotNull Product product) {
		super(applyingDate);
		this.product = product;
	}
	
	protected AbstractProductChart(Guid id, Date applyingDate, @org.jetbrains.annotations.NotNull Product product) {
		super(id, applyingDate);
		this.product = product;
	}

	@Override
	public Product getKey() {
		return product;
	}
	
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@NotNull
	@org.jetbrains.annotations.NotNull
	protected Product product;

	public void beforeSave() {
		
	}
	
	@Override
	public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
		super.validate(info);

		for (TItem i : getItems()) {
			// Assumes each item's chart is set, as addItem does. An item with no chart would fail
			// with a null pointer here.
			if (!i.getChart().getId().equals(getId())) {
				info.error(i + " isn't item of " + this, null);
			}
		}
	}

	@org.jetbrains.annotations.NotNull
	public Product getProduct() {
		return product;
	}

	public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
		updating();
		this.product = product;
		update();
	}

	@org.jetbrains.annotations.NotNull
	public List<TItem> getItems() {
		// Callers cannot change the list through this view. Changes go through addItem and
		// removeItem.
		return Collections.unmodifiableList(getModifiableItems());
	}
	
	protected abstract List<TItem> getModifiableItems();
	
	public void addItem(TItem chartItem) {
		// Appends without checking for duplicates, then sets the item's back-reference to this
		// chart.
		getModifiableItems().add(chartItem);
		chartItem.setChart(this);
	}
	
	public abstract TItem addItem(Product product, BigDecimal amount);
	
	public boolean removeItem(TItem tItem) {
		// Only drops the item from the list. The item's own chart reference is left unchanged.
		return getModifiableItems().remove(tItem);
	}
}
