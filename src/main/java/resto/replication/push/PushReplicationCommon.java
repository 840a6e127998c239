/*
 * Holds the fetch timeouts, the revision setting and the incoming replication configs shared by
 * push replication, plus parsing of revision headers in the form revision.numberInBatch. Both
 * parse methods split the header on its dot and read one part as an int.
 */
package resto.replication.push;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationMode;
import resto.replication.RevisionConfig;

/**
 * Общие константы и утилиты репликации по пушу.
 */
public class PushReplicationCommon {


    public static final Duration MIDDLE_FETCH_TIMEOUT = Duration.ofSeconds(2);

    public static final Duration LONG_FETCH_TIMEOUT = Duration.ofSeconds(10);

    public static final RevisionConfig REVISION_CONFIG = new RevisionConfig(-1, null);

    /**
     * Guid.next() runs once when the class loads, so the config id stays fixed for the life of the
     * process but differs between runs.
     */
    public static final ReplicationConfig SNAPSHOT_REPLICATION_CONFIG =
            new ReplicationConfig(Guid.next(), "snapshot", ReplicationMode.INCOMING);

    public static final ReplicationConfig DELTA_REPLICATION_CONFIG =
            new ReplicationConfig(Guid.next(), "delta", ReplicationMode.INCOMING);


    /**
     * <p>
     * Парсит номер ревизии из ее текстового представления, такого как {@code 222.2221}
     * <p>
     * <p>
     * Формат представления ревизии:<br/>
     * Номер ревизии. Порядковый номер обработанного в пакете слепка
     * @param revisionHeader номер ревизии одной строкой
     * @return номер ревизии
     */
    public static int parseRevision(@NotNull final String revisionHeader) {

        // The dot is escaped because split takes a regex. For 222.2221 this gives the parts 222
        // and 2221 and returns 222. A header without a dot still parses here, and a non-numeric
        // part throws NumberFormatException.
        final String[] messageInfo = revisionHeader.split("\\.");

        return Integer.parseInt(messageInfo[0]);
    }

    /**
     * <p>
     * Парсит порядковый номер слепка в пакете из текстового представления ревизии, такого как {@code 222.2221}
     * <p>
     * <p>
     * Формат представления ревизии:<br/>
     * Номер ревизии. Порядковый номер обработанного в пакете слепка
     * @param revisionHeader номер ревизии одной строкой
     * @return порядковый номер слепка в пакете
     */
    public static int parseNumberInBatch(@NotNull final String revisionHeader) {

        final String[] messageInfo = revisionHeader.split("\\.");

        // For 222.2221 this returns 2221. A header without a dot has no second part, so the array
        // access throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(messageInfo[1]);
    }


}
