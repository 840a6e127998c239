/*
 * Names the two replication directions. Each constant reads its last sync time from a different
 * date on SynchroEntity and reports the set of modes it actually needs. OUTGOING also requires
 * INCOMING.
 */
package resto.replication;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.monitoring.SynchroEntity;
import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReplicationMode {
    INCOMING {
        @Override
        public Date getLastSyncDateOf(SynchroEntity syncStatus) {
            // INCOMING uses the last send date, whereas OUTGOING uses the last receive date.
            return syncStatus.getLastSendDate();
        }

        @Override
        @NotNull
        public Set<ReplicationMode> toActualSet() {
            return INCOMING_SET;
        }
    },
    OUTGOING {
        @Override
        public Date getLastSyncDateOf(SynchroEntity syncStatus) {
            return syncStatus.getLastReceiveDate();
        }

        @Override
        @NotNull
        public Set<ReplicationMode> toActualSet() {
            return OUTGOING_SET;
        }
    };

    /**
     * These fields are initialised after the constants, but toActualSet reads them only when it is
     * called, by which time both are set. The wrapping makes the shared sets read-only, so
     * modifying them throws UnsupportedOperationException.
     */
    private static final Set<ReplicationMode> INCOMING_SET = Collections.unmodifiableSet(EnumSet.of(INCOMING));
    private static final Set<ReplicationMode> OUTGOING_SET = Collections.unmodifiableSet(EnumSet.of(INCOMING, OUTGOING));

    @Nullable
    public abstract Date getLastSyncDateOf(SynchroEntity syncStatus);

    /**
     * Возвращает множество режимов репликации, фактически необходимых для данного режима.
     * <p/>
     * Зависимость явная - будет необходимо править при добавлении новых видов репликации.
     *
     * @return множество режимов репликации, фактически необходимых для данного режима
     */
    @NotNull
    public abstract Set<ReplicationMode> toActualSet();
}
