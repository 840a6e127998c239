/*
 * A persisted survey question made of a SurveyType and a localizable question text; new questions
 * get a fresh Guid.
 */
package resto.front.survey;

import com.google.gson.annotations.Since;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** Вопросник, используемый для опроса */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@Since(4.1)
public class SurveyItem extends PersistedEntity {

	/** Тип вопроса */
	@NotNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@org.jetbrains.annotations.NotNull
	private SurveyType type;

	/** Формулировка вопроса */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private LocalizableValue question = new LocalizableValue("");

	/**
	 * Takes a new id from Guid.next() and copies questionValue into a new LocalizableValue, so the
	 * caller's object is not shared.
	 */
	public SurveyItem(@org.jetbrains.annotations.NotNull SurveyType type,
			@org.jetbrains.annotations.NotNull LocalizableValue questionValue) {
		super(Guid.next());
		this.type = type;
		question = new LocalizableValue(questionValue);
	}

	/**
	 * Leaves type null; question keeps its field initializer.
	 */
	@ConstructorWithoutArgs
	protected SurveyItem() {
		type = null;
	}

	/** Функциональный тип опроса */
	public @org.jetbrains.annotations.NotNull SurveyType getType() {
		return type;
	}

	/** Формулировка вопроса для клиента */
	public @org.jetbrains.annotations.NotNull String getQuestion() {
		// Returns the resolved text from question.getValue(), not the LocalizableValue itself.
		return question.getValue();
	}

}
