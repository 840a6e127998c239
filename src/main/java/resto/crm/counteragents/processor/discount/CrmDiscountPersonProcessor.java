/*
 * Keeps the discount cards of a CRM person in step with that person's CRM cards. The factory
 * builds the processor and then loads all of the person's discount mappings into
 * mappedDiscountIds, keyed by discount card id. That map is shared state: it is read when
 * collecting wrappers, deleting and filling info, and it is passed into CrmDiscountUtil updates,
 * which can change it. Related wrappers come from the stored mappings and from the discount
 * wrappers on the person's incoming cards, and the incoming ones win for the same id.
 */
package resto.crm.counteragents.processor.discount;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.CrmCardWrapper;
import resto.crm.counteragents.processor.CrmPersonProcessor;
import resto.crm.counteragents.processor.CrmPersonToEntityProcessor;
import resto.crm.counteragents.processor.CrmPersonWrapper;
import resto.crm.counteragents.processor.CrmProcessorUtil;
import resto.crm.counteragents.processor.ProcessorFactory;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.DiscountCard;
import resto.utils.Pair;

class CrmDiscountPersonProcessor
	extends CrmPersonToEntityProcessor<DiscountCard, CrmDiscountCardWrapper>
{
	private static final ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> FACTORY = (crmPersonWrapper, dao, em) ->
	{
		CrmDiscountPersonProcessor processor = new CrmDiscountPersonProcessor(crmPersonWrapper, dao, em);
		processor.initMappings();
		return processor;
	};
	@NotNull
	private final CrmMappingsDao dao;
	/**
	 * Keyed by discount card id; null until initMappings runs.
	 */
	private Map<Guid, CrmDiscountMapping> mappedDiscountIds;

	/**
	 * Callback for filCardsInfo: it attaches a wrapper built from the mapping to the paired card
	 * wrapper and always returns true.
	 */
	private static final Function<Pair<CrmDiscountMapping, CrmCardWrapper>, Boolean> FILL_CALLBACK =  p ->
	{
		p.getSecond().setDiscountCard(new CrmDiscountCardWrapper(p.getFirst()));
		return true;
	};

	public static ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> getFactory()
	{
		return FACTORY;
	}

	private CrmDiscountPersonProcessor(
		@NotNull CrmPersonWrapper crmPerson,
		@NotNull CrmMappingsDao dao,
		@NotNull EntityManager em)
	{
		super(crmPerson, em);
		this.dao = dao;
	}

	public void initMappings()
	{
		// uniqueIndex throws on two mappings for the same discount card and returns an immutable
		// map, so the result is copied into a HashMap before being handed to the util update.
		mappedDiscountIds = Maps.newHashMap(Maps.uniqueIndex(
			dao.getCardMappingsByPerson(CrmDiscountMapping.class, getCrmPersonSaved()),
			mapping -> mapping.getDiscountCard().getId()));
	}

	@Override
	protected @NotNull Collection<CrmDiscountCardWrapper> getRelatedWrappers()
	{
		// Example: mappings for discounts A and B, and one incoming card with a wrapper for B; the
		// result is A as an IGNORE wrapper from its mapping and B as the incoming wrapper.
		Map<Guid, CrmDiscountCardWrapper> relatedWrappers = Maps.newHashMap();

		for(CrmDiscountMapping mapping : mappedDiscountIds.values())
		{
			relatedWrappers.put(mapping.getDiscountCard().getId(), new CrmDiscountCardWrapper(mapping));
		}
		for(CrmCardWrapper crmCardWrapper : getPersonWrapper().getCards())
		{
			CrmDiscountCardWrapper wrapper = crmCardWrapper.getDiscountCard();
			if(wrapper != null)
			{
				Guid discountId = wrapper.getEntity().value().getId();

				// getCrmCardId throws if the incoming wrapper has no CRM card id; the pair is
				// checked against the stored mappings before it replaces one.
				CrmProcessorUtil.assertMappingValidFor(discountId, wrapper.getCrmCardId(), mappedDiscountIds);
				relatedWrappers.put(discountId, wrapper);
			}
		}
		return relatedWrappers.values();
	}

	/**
	 * Same logic as the instance method, but the mappings and cards are passed in, with the same
	 * rule that incoming wrappers override mapped ones.
	 */
	@NotNull
	static Collection<CrmDiscountCardWrapper> getRelatedWrappers(
		@NotNull Map<Guid, CrmDiscountMapping> mappings,
		@NotNull Collection<CrmCardWrapper> cards)
	{
		Map<Guid, CrmDiscountCardWrapper> relatedWrappers = Maps.newHashMap();

		for(CrmDiscountMapping mapping : mappings.values())
		{
			relatedWrappers.put(mapping.getDiscountCard().getId(), new CrmDiscountCardWrapper(mapping));
		}
		for(CrmCardWrapper crmCardWrapper : cards)
		{
			CrmDiscountCardWrapper wrapper = crmCardWrapper.getDiscountCard();
			if(wrapper != null)
			{
				Guid discountId = wrapper.getEntity().value().getId();

				CrmProcessorUtil.assertMappingValidFor(discountId, wrapper.getCrmCardId(), mappings);
				relatedWrappers.put(discountId, wrapper);
			}
		}
		return relatedWrappers.values();
	}


	@Override
	protected void updateByCrmPerson(@NotNull DiscountCard card, @NotNull CrmDiscountCardWrapper wrapper)
	{
		CrmPerson crmPerson = getCrmPersonSaved();
		// The name is set before the util call, so it is already on the card when that call
		// updates and saves it.
		card.setNameLocal(crmPerson.getName());
		CrmDiscountUtil.updateAndSaveDiscoutCardByCrmCard(card, getCrmCard(wrapper, crmPerson), mappedDiscountIds);
	}

	private @NotNull CrmCard getCrmCard(CrmDiscountCardWrapper wrapper, CrmPerson crmPerson)
	{
		// The CRM card id comes from the wrapper, so the loaded card is checked against the person
		// before it is used.
		CrmCard card = em.getStrict(CrmCard.class, wrapper.getCrmCardId());
		crmPerson.assertContainsCard(card);
		return card;
	}

	@Override
	public void processCardsDeleted(@NotNull Collection<CrmCard> deletedCards)
	{
		// uniqueIndex throws if deletedCards holds the same card id twice.
		Map<Guid, CrmCard> cardBySourceId = Maps.uniqueIndex(deletedCards, CrmCard.FUNCTION_ID);
		for(CrmDiscountMapping mapping : mappedDiscountIds.values())
		{
			CrmCard crmCard = mapping.getCrmCard();
			DiscountCard discountCard = mapping.getDiscountCard();
			// Only mappings whose CRM card was deleted are handled; discount cards already marked
			// deleted are skipped, so no second delete event is raised for them.
			if(cardBySourceId.containsKey(crmCard.getId()) && !discountCard.isDeleted())
			{
				CrmProcessorUtil.assertMappingValidFor(discountCard.getId(), crmCard.getId(), mappedDiscountIds);
				discountCard.setDeleted(true);
				CrmDiscountUtil.fireDeleted(discountCard);
			}
		}
	}

	@Override
	public void fillPersonInfo()
	{
		// Pairs the person's cards, looked up by id, with the stored mappings and attaches a
		// discount wrapper through FILL_CALLBACK.
		CrmProcessorUtil.filCardsInfo(getPersonWrapper().getCardsByIds(), mappedDiscountIds.values(), FILL_CALLBACK);
	}

	@Override
	public void fireCreated(@NotNull DiscountCard card)
	{
		CrmDiscountUtil.fireCreated(card);
	}

	@Override
	public void fireUpdated(@NotNull DiscountCard card)
	{
		CrmDiscountUtil.fireUpdated(card);
	}

	@Override
	protected void fireDeleted(@NotNull DiscountCard card)
	{
		CrmDiscountUtil.fireDeleted(card);
	}
}
