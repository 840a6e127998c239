/*
 * Specializes the generic processor registry for clients by fixing the processor type to
 * CrmPersonProcessor and the input bean to CrmPersonWrapper. The protected constructor only
 * forwards the factory list, the EntityManager and the mappings DAO to the parent, which holds all
 * the behavior.
 */
package resto.crm.counteragents.processor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.db.EntityManager;

/**
 * Реестр процессоров клиента ({@code CrmPersonProcessor}).
 * Создает по фабрикам {@link ProcessorFactory} объекты-процессоры для
 * {@link resto.crm.counteragents.processor.CrmPersonWrapper}.
 */
public class CrmPersonProcessorRegistry extends CrmProcessorsRegistry<CrmPersonProcessor, CrmPersonWrapper> {

	protected CrmPersonProcessorRegistry(@NotNull List<ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper>> processorFactories,
										 @NotNull EntityManager em, @NotNull CrmMappingsDao mappingsDao) {
		super(processorFactories, em, mappingsDao);
	}

}
