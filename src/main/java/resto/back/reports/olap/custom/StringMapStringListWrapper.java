/*
 * Wraps an insertion-ordered map from strings to string lists. The constructor copies the given
 * entries, though the lists themselves stay shared, and the wrapper exposes its own map directly.
 */
package resto.back.reports.olap.custom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс-обёртка для сохранения карты строк в списки строк.
 */
public class StringMapStringListWrapper {
    private final Map<String, List<String>> r = new LinkedHashMap<>();


    public StringMapStringListWrapper() {
    }

    public StringMapStringListWrapper(Map<String, List<String>> r) {
        this.r.putAll(r);
    }

    /**
     * Returns the internal map itself, so changes made by a caller alter this wrapper.
     */
    public Map<String, List<String>> getMap() {
        return r;
    }

    @Override
    public String toString() {
        return r.toString();
    }
}
