/*
 * Binds the generic entity processor to one anonymous card bean and the EntityManager used to
 * reload that card. The public save and delete entry points just run the inherited loops over the
 * related wrappers. The only card-specific step of each save is delegated to updateByCrmCard,
 * which subclasses implement.
 */
package resto.crm.counteragents.processor;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.db.EntityManager;
import resto.db.PersistedEntity;

/**
 * Базовый класс для процессоров, которые работают с сущностями, привязанными к анонимным картам лояльности ({@code CrmCard}).
 */
public abstract class CrmAnonymousCardEntityProcessor<T extends PersistedEntity, W extends AbstractEnityWrapper<T>> extends CrmEntityProcessor<T, W> implements CrmAnonymousCardProcessor{

	/** Бин карты, который обрабатывает процессор. */
	@NotNull
	private final CrmCardWrapper cardWrapper;

	/** {@code EntityManager}, через который загружается карта. */
	@NotNull
	private final EntityManager em;

	protected CrmAnonymousCardEntityProcessor(@NotNull CrmCardWrapper cardWrapper, @NotNull EntityManager em) {
		super();
		this.cardWrapper = cardWrapper;
		this.em = em;
	}

	/**
	 * Вернуть бин карты, переданный в процессор.
	 */
	@NotNull
	public CrmCardWrapper getCardWrapper(){
		return cardWrapper;
	}

	/** Сохраненная версия общей карты, загруженная из {@code EntityManager}. */
	@NotNull
	public CrmCard getCardSaved(){
		// Reloads the card on every call using the ID from the bean's card, so the result reflects
		// the stored state rather than the incoming bean's copy.
		return em.getStrict(CrmCard.class, cardWrapper.getCrmCard().getId());
	}

	@Override
	public void processSaveOrUpdate(){
		processSaveOrUpdateInternal();
	}

	@Override
	public void processDeletion(){
		processDeletionInternal();
	}

	/**
	 * Routes the hook that saveOrUpdateBySpecific calls after create-or-update to updateByCrmCard,
	 * so card processors implement only that method.
	 */
	@Override
	protected void updateBySpecific(@NotNull T savedEntity, @NotNull W wrapper) {
		updateByCrmCard(savedEntity, wrapper);
	}

	/**
	 * Метод доработки сущностей с дополнительной {@link CrmCard}.
	 *
	 * @param savedEntity сущность сохраненная в БД
	 * @param wrapper     бин содержащий сущность для сохранения и/или удаления
	 */
	protected abstract void updateByCrmCard(@NotNull T savedEntity, @NotNull W wrapper);

}
