/*
 * Creates a CRM processor of type P for one wrapper (a CRM card or person being saved or deleted),
 * given the mappings DAO and the entity manager. Registries hold one factory per kind of entity
 * mapped to CRM data.
 */
package resto.crm.counteragents.processor;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.db.EntityManager;

@FunctionalInterface
public interface ProcessorFactory<P, W> {

    @NotNull
    P createProcessor(@NotNull W wrapper, @NotNull CrmMappingsDao mappingsDao, @NotNull EntityManager em);
}
