/*
 * Cloud service request for events: the period (as text), the starting revision, the event types
 * wanted and the order numbers to filter by.
 */
package resto.iikonet.events;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EventsRequest {
    private String dateFromAsStr;
    private String dateToAsStr;
    private int fromRevision;
    private List<String> metadataFields;
    @Nullable
    private List<String> orderNums;

    public String getDateFromAsStr() {
        return dateFromAsStr;
    }

    public String getDateToAsStr() {
        return dateToAsStr;
    }

    public int getFromRevision() {
        return fromRevision;
    }

    public List<String> getMetadataFields() {
        return metadataFields;
    }

    @Nullable
    public List<String> getOrderNums() {
        return orderNums;
    }
}
