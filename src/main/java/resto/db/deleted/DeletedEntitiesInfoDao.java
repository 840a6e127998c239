/*
 * Contract for keeping the highest revision up to which records of entities deleted from the
 * database have been cleaned: initialize the stored info, update that revision, and read it back.
 */
package resto.db.deleted;

public interface DeletedEntitiesInfoDao {
    void initDeletedEntitiesInfo();

    void updateMaxCleanedRevision(int maxCleanedRevision);

    /**
     * Возвращает максимальную ревизию, до которой включительно очистили записи об удаленных
     * из базы сущностях.
     *
     * @return максимальную ревизиую, до которой все удаленные записи об удаленных
     * из базы сущностях уже очищена.
     */
    int getMaxCleanedRevision();
}
