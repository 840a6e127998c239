/*
 * Keeps one kind of entity in step with a CRM person and its cards: saves or updates the entities
 * when the person is saved, removes them when the person or some of its cards are deleted, and
 * fills the person wrapper with their data.
 */
package resto.crm.counteragents.processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;

public interface CrmPersonProcessor {

    void processSaveOrUpdate();

    void processDeletion();

    void processCardsDeleted(@NotNull Collection<CrmCard> deletedCards);

    void fillPersonInfo();
}
