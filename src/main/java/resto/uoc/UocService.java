/*
 * Registration of this server in the transport service and the task that sends its entity
 * snapshots there.
 */
package resto.uoc;

public interface UocService {

    void registerInUoc();

    Runnable getEntitiesUpdateTask();
}
