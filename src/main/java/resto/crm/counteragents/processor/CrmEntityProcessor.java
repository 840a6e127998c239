/*
 * Saves, updates or soft-deletes the entities carried by the wrappers that a subclass returns from
 * getRelatedWrappers. A save finds the stored original through EntityUtil, creates or updates the
 * entity, and runs the subclass hook updateBySpecific. It then fires a created or updated
 * notification and sets the deleted flag if the wrapper asks for DELETE. Deletion only sets a
 * flag, and the fire hooks are empty here for subclasses to override.
 */
package resto.crm.counteragents.processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.PersistedEntity;

/**
 * Базовый класс для процессоров, которые сохраняют, обновляют и удаляют сущности
 * по связанным с ними бинам данных ({@link AbstractEnityWrapper}).
 */
public abstract class CrmEntityProcessor<T extends PersistedEntity, W extends AbstractEnityWrapper<T>> {

	/**
	 * Сохранить или обновить сущности всех связанных бинов.
	 */
	protected void processSaveOrUpdateInternal(){
		for (W wrapper : getRelatedWrappers()){
			saveOrUpdateBySpecific(wrapper);
		}
	}

	/**
	 * Пометить удаленными оригинальные сущности всех связанных бинов.
	 */
	protected void processDeletionInternal(){
		for (W wrapper : getRelatedWrappers()){
			T originalEntity = EntityUtil.getOriginalEntity(wrapper.getEntity());
			// Wrappers with no stored original are skipped, because there is nothing to mark as
			// deleted.
			if (originalEntity != null){
				deleteEntity(originalEntity);
			}
		}
	}

	/**
	 * Пометить сущность как удаленную.
	 */
	protected void deleteEntity(@NotNull T savedEntity){
		// The check stops fireDeleted from running again for an entity that is already flagged.
		if (!savedEntity.isDeleted()){
			savedEntity.setDeleted(true);
			fireDeleted(savedEntity);
		}
	}

	protected void undoDelete(@NotNull T savedEntity){
		savedEntity.setDeleted(false);
	}

	protected abstract @NotNull Collection<W> getRelatedWrappers();

	/** Сохранить или обновить сущность бина и специфичные для данного процессора данные. */
	public void saveOrUpdateBySpecific( @NotNull W wrapper){
		//получаем оригинал по бину, если оригинал есть то обновляем иначе создаем новую сущность
		T originalEntity = EntityUtil.getOriginalEntity(wrapper.getEntity());
		T newOrUpdatedEntity = createOrUpdateEntity(originalEntity, wrapper.getEntity(), wrapper);
		updateBySpecific(newOrUpdatedEntity, wrapper);
		
		// Created fires whenever there was no original, even if DELETE flags the entity right
		// after; such a wrapper yields created and then deleted.
		fireEvents(originalEntity, newOrUpdatedEntity);
		if (wrapper.getActionType() == CrmModificationType.DELETE){
			deleteEntity(newOrUpdatedEntity);
		}
	}

	protected abstract void updateBySpecific(@NotNull T savedEntity, @NotNull W wrapper);

	private void fireEvents(T originalEntity, T newEntity){
		if (originalEntity == null){
			fireCreated(newEntity);
		}else{
			fireUpdated(newEntity);
		}
	}

	private @NotNull T createOrUpdateEntity(T originalEntity, @NotNull ByValue<T> newEntity, @NotNull W wrapper){
		// A stored original is undeleted only for SAVE_OR_UPDATE. IGNORE is not checked anywhere
		// in the save path, so an IGNORE wrapper is still saved or updated, but a deleted original
		// keeps its flag.
		if(originalEntity != null && wrapper.getActionType() == CrmModificationType.SAVE_OR_UPDATE) {
			undoDelete(originalEntity);
		}
		return originalEntity == null ? createNewEntity(newEntity) : updateSavedEntity(newEntity);
	}

	protected @NotNull T createNewEntity(ByValue<T> newEntity){
		return EntityUtil.saveEntity(newEntity);
	}

	protected @NotNull T updateSavedEntity(@NotNull ByValue<T> newEntity){
		return EntityUtil.updateEntity(newEntity);
	}

	protected void fireUpdated(T entity){
	}

	protected void fireCreated(T entity){
	}

	protected void fireDeleted(T entity){
	}

}
