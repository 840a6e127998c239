/*
 * Pairs a ByValue snapshot of a persisted entity with the modification action inherited from
 * CrmModificationEvent. CrmEntityProcessor reads both to decide whether to create, update or
 * soft-delete the stored entity.
 */
package resto.crm.counteragents.processor;

import javax.validation.constraints.NotNull;

import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.PersistedEntity;

/**
 * Базовый бин данных для сущности.
 */
@DataClass
public abstract class AbstractEnityWrapper<T extends PersistedEntity> extends CrmModificationEvent {
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final ByValue<T> entity;

	/**
	 * Leaves entity null and the action at IGNORE, so it is only for building an empty instance.
	 */
	protected AbstractEnityWrapper() {
		this.entity = null;
	}

	/**
	 * Создает бин для сущности с действием по умолчанию.
	 */
	protected AbstractEnityWrapper(@org.jetbrains.annotations.NotNull ByValue<T> entity) {
		super();
		this.entity = entity;
	}

	/**
	 * Lets the caller choose the action, for example SAVE_OR_UPDATE or DELETE, instead of the
	 * default IGNORE.
	 */
	protected  AbstractEnityWrapper(@org.jetbrains.annotations.NotNull CrmModificationType actionType, @org.jetbrains.annotations.NotNull ByValue<T> entity){
		super(actionType);
		this.entity = entity;
	}

	@org.jetbrains.annotations.NotNull
	public ByValue<T> getEntity() {
		return this.entity;
	}
}
