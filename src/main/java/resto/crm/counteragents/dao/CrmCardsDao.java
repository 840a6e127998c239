/*
 * Access to CRM cards: the cards not deleted, those of them without an owner, and removal of all
 * cards.
 */
package resto.crm.counteragents.dao;

import java.util.Collection;

import resto.crm.counteragents.model.CrmCard;

public interface CrmCardsDao {

    Collection<CrmCard> getAllNotDeletedCards();

    Collection<CrmCard> getAllNotDeletedAnonymousCards();

    void deleteAllCards();

    int countAll();
}
