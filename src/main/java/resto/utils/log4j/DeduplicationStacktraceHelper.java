/*
 * Shortens repeated exception logging by hashing the full stack trace text of an event and
 * counting how often each hash has been seen. The first occurrence keeps its throwable and gets a
 * "[DEDUPLICATED:hash, seen=1]" suffix. Later occurrences are rebuilt without the throwable and
 * carry only the hash, the count, the exception class and the message. shouldDeduplicate limits
 * this to events that have a throwable and whose appender layout class name contains "Pattern".
 * The counting map has no locking of its own.
 */
package resto.utils.log4j;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import resto.utils.Util;

class DeduplicationStacktraceHelper {

    /**
     * The third constructor argument set to true gives access order, and removeEldestEntry drops
     * the least recently used hash once the size passes 10,000. A trace whose hash was evicted is
     * treated as new and printed in full again with seen=1.
     */
    private final Map<String, Integer> seen = new LinkedHashMap<String, Integer>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > MAX_CACHE;
        }
    };
    private static final int MAX_CACHE = 10_000;

    boolean shouldDeduplicate(Appender delegate, LoggingEvent event) {
        if (event.getThrowableInformation() == null) {
            return false;
        }
        Layout layout = delegate.getLayout();
        // The match is on the simple class name, so any layout class whose name contains "Pattern"
        // qualifies.
        return layout.getClass().getSimpleName().contains("Pattern");
    }

    LoggingEvent process(LoggingEvent event) {
        ThrowableInformation ti = event.getThrowableInformation();
        if (ti == null) {
            return event;
        }
        // The lines of the rendered stack trace are joined, so two traces count as equal only if
        // every line matches.
        String full = String.join("\n", ti.getThrowableStrRep());
        String hash = generateHash(full, 6);
        Integer count = seen.get(hash);
        if (count == null) {
            seen.put(hash, 1);
            String msgWithHash = event.getRenderedMessage() + " [DEDUPLICATED:" + hash + ", seen=1]";
            // NDC, location info and properties are passed as null, so they are not copied from
            // the original event.
            return new LoggingEvent(
                    event.getFQNOfLoggerClass(),
                    event.getLogger(),
                    event.getTimeStamp(),
                    event.getLevel(),
                    msgWithHash,
                    event.getThreadName(),
                    ti,
                    null, null, null
            );
        }
        // The count only grows while the hash stays in the map.
        int next = count + 1;
        seen.put(hash, next);

        String msg = "[DEDUPLICATED:" + hash + ", seen=" + next + "] " +
                ti.getThrowable().getClass().getName() + ": " +
                ti.getThrowable().getMessage();
        // A null ThrowableInformation keeps layouts from printing the stack trace again.
        return new LoggingEvent(
                event.getFQNOfLoggerClass(),
                event.getLogger(),
                event.getTimeStamp(),
                event.getLevel(),
                msg,
                event.getThreadName(),
                null,
                null, null, null
        );
    }

    /**
     * The length of 6 is passed to MdcUtils.calcHashCode, and the resulting bytes are rendered as
     * hex.
     */
    private static String generateHash(String txt, int hashCodeLength) {
        byte[] hashCode = MdcUtils.calcHashCode(txt, hashCodeLength);
        return Util.convertToHex(hashCode);
    }
}
