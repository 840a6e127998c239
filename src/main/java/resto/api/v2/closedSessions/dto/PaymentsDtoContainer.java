/*
 * The payments of one cash shift for the v2 cash shift payments API: the shift id and opening day,
 * and its cashless payments (card and credit), pay-ins and pay-outs. Jackson reads the fields
 * directly.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PaymentsDtoContainer {
    private UUID sessionId;
    private LocalDate openDate;
    private List<PayInOutRecordDto> cashlessRecords;
    private List<PayInOutRecordDto> payInRecords;
    private List<PayInOutRecordDto> payOutRecords;

    protected PaymentsDtoContainer() {
    }

    public PaymentsDtoContainer(@NotNull UUID sessionId,
                                LocalDate openDate,
                                @NotNull Collection<PayInOutRecordDto> cashlessRecords,
                                @NotNull Collection<PayInOutRecordDto> payInRecords,
                                @NotNull Collection<PayInOutRecordDto> payOutRecords) {
        this.sessionId = sessionId;
        this.openDate = openDate;
        this.cashlessRecords = new ArrayList<>(cashlessRecords);
        this.payInRecords = new ArrayList<>(payInRecords);
        this.payOutRecords = new ArrayList<>(payOutRecords);
    }
}
