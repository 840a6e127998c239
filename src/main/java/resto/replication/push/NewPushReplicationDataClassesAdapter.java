/*
 * Registers the PushReplicationSnapshot, ReplicationType and PushReplicationState data class names
 * through NewDataClassesAdapter under this adapter's own name.
 */
package resto.replication.push;

import resto.back.compatibility.NewDataClassesAdapter;

/**
 * Адаптер для создания DataClasses, необходимых для работы репликации по пушу.
 *
 */
public class NewPushReplicationDataClassesAdapter extends NewDataClassesAdapter {

    protected NewPushReplicationDataClassesAdapter() {

        super("NewPushReplicationDataClassesAdapter",
                "PushReplicationSnapshot",
                "ReplicationType",
                "PushReplicationState");
    }
}
