/*
 * The reference checker of the in-memory entity manager: checks the references of the entities that are
 * created or updated in it, of the entities it loads from the database, and of those a replication import
 * has read, with the rules of EntitiesReferenceChecker.
 */
package resto.db;

public class AemEntitiesReferenceChecker extends EntitiesReferenceChecker {

    public AemEntitiesReferenceChecker(EntityManager entityManager) {
        super(entityManager);
    }
}
