/*
 * Base for data beans that carry the action to apply to a modeled object. The action is kept in a
 * final field, so it cannot change once the object is built. CrmEntityProcessor compares it with
 * SAVE_OR_UPDATE and DELETE while saving.
 */
package resto.crm.counteragents.processor;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * Базовый класс для пакета данных, описывающий действие, которое нужно применить к моделируемому объекту.
 */

@DataClass
public abstract class CrmModificationEvent {
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final CrmModificationType actionType;


	/** По умолчанию действие {@link CrmModificationType#IGNORE}. */
	protected CrmModificationEvent(){
		this.actionType = CrmModificationType.IGNORE;
	}

	protected CrmModificationEvent(@org.jetbrains.annotations.NotNull CrmModificationType actionType){
		this.actionType = actionType;
	}

	/**
	 * Тип действия.
	 *
	 * @return тип действия
	 */
	@org.jetbrains.annotations.NotNull
	public CrmModificationType getActionType(){
		return actionType;
	}
}
