/*
 * What a replication data processor decides for one entity: replicate it as it is, leave it out
 * of the export, or send it to the target as deleted.
 */
package resto.replication.processor;

/**
 * Действие, которое процессор данных назначает реплицируемой сущности.
 */
public enum EntityReplicationAction {
    /** Реплицировать сущность. */
    REPLICATE,
    /** Не реплицировать сущность. */
    NOT_REPLICATE,
    /** Реплицировать сущность как удалённую. */
    REPLICATE_AS_DELETED
}
