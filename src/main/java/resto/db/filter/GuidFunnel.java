/*
 * Feeds a Guid into a Guava hash (bloom filters of ids): its two 64-bit halves, high first.
 */
package resto.db.filter;

import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

import resto.db.Guid;

public enum GuidFunnel implements Funnel<Guid> {
    INSTANCE;

    @Override
    public void funnel(Guid guid, PrimitiveSink into) {
        into.putLong(guid.getMostSignificantBits())
            .putLong(guid.getLeastSignificantBits());
    }
}
