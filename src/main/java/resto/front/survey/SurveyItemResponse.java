/*
 * Stores one answer to one survey question as a table row: a mark of 0 or 100, the SurveyItem it
 * answers, and an optional delivery order id. setMark enforces the mark rule, and the full
 * constructors call it too, so no mark outside 0 and 100 can enter through them. The table is
 * indexed on the deliveryOrderId and deliveryid columns.
 */
package resto.front.survey;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.upgrade.FillFactorGroup;

/** Ответ по конкретному вопросу */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(
        fillFactor = FillFactorGroup.SPARSE,
        value = @TableIndex(columnNames = { "deliveryOrderId", "deliveryid" }))
@DataClassEntityField
@DependsOn(SurveyItem.class)
public class SurveyItemResponse extends resto.db.Entity {

	// Property handles carrying the field names deliveryOrderId and surveyItem.
	public static final Property<Guid> DELIVERY_ORDER_ID = new Property<>("deliveryOrderId");
	public static final Property<SurveyItem> SURVEY_ITEM = new Property<>("surveyItem");

	/** Ссылка на заказ доставки */
	@Nullable
	@Type(type = "resto.db.hibernate.type.GuidType")
	@DefaultNull
	private Guid deliveryOrderId;

	/** Ссылка на вопрос, на который дается ответ */
	@NotNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@org.jetbrains.annotations.NotNull
	private SurveyItem surveyItem;

	/** Оценка */
	@NotNull
	private int mark;

	// Leaves surveyItem null and mark at 0 until the setters fill them.
	@ConstructorWithoutArgs
	public SurveyItemResponse() {
		surveyItem = null;
	}

	public SurveyItemResponse(@org.jetbrains.annotations.NotNull Guid id) {
		super(id);
		surveyItem = null;
	}

	// The mark goes through setMark, so a value other than 0 or 100 throws before the object is
	// returned.
	public SurveyItemResponse(@org.jetbrains.annotations.NotNull Guid id,
			@org.jetbrains.annotations.NotNull SurveyItem surveyItem, int mark) {
		super(id);
		this.surveyItem = surveyItem;
		setMark(mark);
	}

	// Delegates first, so the mark is checked before deliveryOrderId is stored.
	public SurveyItemResponse(@org.jetbrains.annotations.NotNull Guid id, @Nullable Guid deliveryOrderId,
			@org.jetbrains.annotations.NotNull SurveyItem surveyItem, int mark) {
		this(id, surveyItem, mark);
		this.deliveryOrderId = deliveryOrderId;
	}

	public @Nullable Guid getDeliveryOrderId() {
		return deliveryOrderId;
	}

	public @org.jetbrains.annotations.NotNull SurveyItem getSurveyItem() {
		return surveyItem;
	}

	public int getMark() {
		return mark;
	}

	// Needs surveyItem to be set, since it reads the type straight from it.
	public SurveyType getSurveyItemType() {
		return surveyItem.getType();
	}

	// Turns the question's Guid id into a java.util.UUID.
	public @org.jetbrains.annotations.NotNull UUID getSurveyItemId() {
		return surveyItem.getId().toUUID();
	}

	public void setDeliveryOrderId(@Nullable final Guid deliveryOrderId) {
		this.deliveryOrderId = deliveryOrderId;
	}

	public void setSurveyItem(@org.jetbrains.annotations.NotNull final SurveyItem surveyItem) {
		this.surveyItem = surveyItem;
	}

	// Only 0 and 100 are accepted. For example, 50 throws IllegalArgumentException with "Not
	// supported mark value: 50." and the old mark stays unchanged.
	public void setMark(final int mark) {
		if(mark != 0 && mark != 100)
            throw new IllegalArgumentException(String.format("Not supported mark value: %d.", mark));
		this.mark = mark;
	}
}
