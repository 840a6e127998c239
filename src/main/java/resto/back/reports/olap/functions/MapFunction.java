/*
 * Function over a fixed map: gives the value mapped to the input, or null when there is none.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapFunction<K, V> implements Function<K, V> {
    @NotNull
    private final Map<K, V> map;

    public MapFunction(@NotNull Map<K, V> map) {
        this.map = map;
    }

    @Nullable
    @Override
    public V apply(@Nullable K input) {
        return map.get(input);
    }

    @Override
    public String toString() {
        return "map" + map;
    }
}
