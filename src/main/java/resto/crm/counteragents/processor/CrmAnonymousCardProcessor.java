/*
 * Keeps one kind of entity in step with a CRM card that has no owner: saves or updates the entity
 * when the card is saved, removes it when the card is deleted, and fills the card wrapper with the
 * entity's data.
 */
package resto.crm.counteragents.processor;

public interface CrmAnonymousCardProcessor {

    void processSaveOrUpdate();

    void processDeletion();

    void fillCardInfo();
}
