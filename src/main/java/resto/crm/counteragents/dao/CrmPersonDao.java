/*
 * Access to CRM persons: saving a person together with the cards it owns, listing and removing
 * all persons.
 */
package resto.crm.counteragents.dao;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;

public interface CrmPersonDao {

    /**
     * Saves the person from the given pattern with the given cards and returns the stored person.
     */
    CrmPerson updateCrmPerson(@NotNull CrmPerson personPattern, @NotNull Set<CrmCard> cardToSaveOrUpdate);

    Collection<CrmPerson> getAllPersons();

    void deleteAllPersons();

    int countAll();
}
