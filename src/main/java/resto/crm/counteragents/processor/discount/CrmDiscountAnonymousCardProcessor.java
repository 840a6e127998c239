/*
 * Keeps a DiscountCard in step with one anonymous CRM card. The factory builds the processor and
 * then loads the single discount mapping for the saved card. That mapping is the state shared by
 * the other methods: fillCardInfo and getRelatedWrappers read it, and updateByCrmCard replaces it
 * after saving. Created, updated and deleted events are passed on to CrmDiscountUtil.
 */
package resto.crm.counteragents.processor.discount;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.processor.CrmAnonymousCardEntityProcessor;
import resto.crm.counteragents.processor.CrmAnonymousCardProcessor;
import resto.crm.counteragents.processor.CrmCardWrapper;
import resto.crm.counteragents.processor.ProcessorFactory;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.DiscountCard;

class CrmDiscountAnonymousCardProcessor
	extends CrmAnonymousCardEntityProcessor<DiscountCard, CrmDiscountCardWrapper>
{
	/**
	 * Construction and initMappings stay together so no processor is handed out before its mapping
	 * is loaded; otherwise every method would act as if the card had no discount.
	 */
	private static final ProcessorFactory<CrmAnonymousCardProcessor, CrmCardWrapper> FACTORY = (cardWrapper, dao, em) ->
	{
		CrmDiscountAnonymousCardProcessor anonymousCardProcessor = new CrmDiscountAnonymousCardProcessor(cardWrapper, dao, em);
		anonymousCardProcessor.initMappings();
		return anonymousCardProcessor;
	};
	@NotNull
	private final CrmMappingsDao dao;
	/**
	 * Null means the saved card has no discount mapping; every reader checks for null before use.
	 */
	private CrmDiscountMapping mapping;

	public static ProcessorFactory<CrmAnonymousCardProcessor, CrmCardWrapper> getFactory()
	{
		return FACTORY;
	}

	private CrmDiscountAnonymousCardProcessor(
		@NotNull CrmCardWrapper cardWrapper,
		@NotNull CrmMappingsDao dao,
		@NotNull EntityManager em)
	{
		super(cardWrapper, em);
		this.dao = dao;
	}

	private void initMappings()
	{
		// The result may be null, which fillCardInfo, getRelatedWrappers and updateByCrmCard all
		// allow for.
		mapping = dao.tryGetSingleMappingByCard(CrmDiscountMapping.class, getCardSaved());
	}

	@Override
	protected void updateByCrmCard(@NotNull DiscountCard savedEntity, @NotNull CrmDiscountCardWrapper crmCardWrapper)
	{
		// The map is keyed by discount card id and starts with at most the current mapping, then
		// is handed to the util call, which can read or change it.
		Map<Guid, CrmDiscountMapping> mappedDiscountIds = Maps.newHashMap();
		if(mapping != null)
		{
			mappedDiscountIds.put(mapping.getDiscountCard().getId(), mapping);
		}
		CrmDiscountUtil.updateAndSaveDiscoutCardByCrmCard(savedEntity, getCardSaved(), mappedDiscountIds);
		// getOnlyElement throws unless exactly one mapping is left, so the util call must leave
		// exactly one entry; the field then holds that mapping, whether new or existing.
		mapping = Iterables.getOnlyElement(mappedDiscountIds.values());
	}

	@Override
	public void fillCardInfo()
	{
		if(mapping != null)
		{
			getCardWrapper().setDiscountCard(new CrmDiscountCardWrapper(mapping));
		}
	}

	@Override
	protected @NotNull Collection<CrmDiscountCardWrapper> getRelatedWrappers()
	{
		// Gives zero or one wrapper; a wrapper built from a mapping has modification type IGNORE.
		return mapping == null ? Collections.emptyList() : Collections.singleton(new CrmDiscountCardWrapper(mapping));
	}

	@Override
	protected void fireUpdated(DiscountCard entity)
	{
		CrmDiscountUtil.fireUpdated(entity);
	}

	@Override
	protected void fireCreated(DiscountCard entity)
	{
		CrmDiscountUtil.fireCreated(entity);
	}

	@Override
	protected void fireDeleted(DiscountCard entity)
	{
		CrmDiscountUtil.fireDeleted(entity);
	}
}
