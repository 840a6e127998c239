/*
 * Specializes the generic processor registry for anonymous cards by fixing the processor type to
 * CrmAnonymousCardProcessor and the input bean to CrmCardWrapper. The protected constructor only
 * forwards the factory list, the EntityManager and the mappings DAO to the parent, which holds all
 * the behavior.
 */
package resto.crm.counteragents.processor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.db.EntityManager;

/**
 * Реестр процессоров анонимной карты ({@link resto.crm.counteragents.processor.CrmAnonymousCardProcessor}).
 * Создает по фабрикам {@link ProcessorFactory} объекты-процессоры для
 * {@link resto.crm.counteragents.processor.CrmCardWrapper}.
 */
public class CrmAnonymousCardProcessorsRegistry extends CrmProcessorsRegistry<CrmAnonymousCardProcessor, CrmCardWrapper> {

	protected CrmAnonymousCardProcessorsRegistry(@NotNull List<ProcessorFactory<CrmAnonymousCardProcessor, CrmCardWrapper>> processorFactories, @NotNull EntityManager em, @NotNull CrmMappingsDao mappingsDao) {
		super(processorFactories, em, mappingsDao);
	}
}
