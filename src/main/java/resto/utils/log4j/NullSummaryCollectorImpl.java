package resto.utils.log4j;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NullSummaryCollectorImpl implements RestoLogSummaryCollector {

    /**
     * Collections.emptyMap is immutable, so callers cannot add entries.
     */
    private final Map<String, String> summaryMap = Collections.emptyMap();
    private final Date startMillis = new Date(0);

    @NotNull
    public Map<String, String> getSummaryMap() {
        return summaryMap;
    }

    @NotNull
    @Override
    public String getSummaryString() {
        return "";
    }

    @Override
    public long getStartTimeNanos() {
        return 0;
    }

    @NotNull
    @Override
    public Date getStartTimeMillis() {
        return startMillis;
    }
}
