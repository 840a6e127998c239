/*
 * Access to the mappings between CRM cards and persons and the entities they stand for (users,
 * discount cards, loyalty cards): lookups by person or by card, and removal of all mappings.
 */
package resto.crm.counteragents.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.AbstractCrmCardMapping;
import resto.crm.counteragents.processor.AbstractCrmPersonWithCardMapping;

public interface CrmMappingsDao {

    <T extends AbstractCrmPersonWithCardMapping> Collection<T> getMappingsByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson);

    /**
     * The only mapping of the person, or null when it has none.
     */
    @Nullable
    <T extends AbstractCrmPersonWithCardMapping> T tryGetMappingByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson);

    <T extends AbstractCrmCardMapping> Collection<T> getMappingsByCard(@NotNull Class<T> cls, @NotNull CrmCard crmCard);

    /**
     * Mappings of all the cards the person owns.
     */
    <T extends AbstractCrmCardMapping> Collection<T> getCardMappingsByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson);

    /**
     * The only mapping of the card, or null when it has none.
     */
    @Nullable
    <T extends AbstractCrmCardMapping> T tryGetSingleMappingByCard(@NotNull Class<T> cls, @NotNull CrmCard crmCard);

    void deleteAllMappings();

    int countAll();
}
