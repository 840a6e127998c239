/*
 * Immutable key for a repeal request, built only through static factories that pull a source RAR
 * id, a request number, a request date and a waybill reg id from a stored EgaisRequestRepeal or
 * from a generated RequestRepealWB or ConfirmRepealWB DTO. Every factory funnels into one private
 * constructor, which processes the date before storing it. Entity-based factories fail fast with a
 * NullPointerException naming the repeal when a required value is missing. Equality and hashing
 * cover all four fields, so instances built from an entity and from a DTO can be matched against
 * each other.
 */
package resto.external.egais.model.repeal;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.hibernate.HibernateUtil;
import resto.external.egais.dto.generated.ConfirmRepealWB;
import resto.external.egais.dto.generated.RequestRepealWB;
import resto.utils.DateUtils;

@DataClass
public class EgaisRequestRepealInfo {
    @NotNull private final String sourceRarId;
    @NotNull private final String requestNumber;
    @NotNull private final Date requestDate;
    @NotNull private final String wbRegId;

    @ConstructorWithoutArgs protected EgaisRequestRepealInfo() {
        sourceRarId = null; requestNumber = null; requestDate = null; wbRegId = null;
    }

    private EgaisRequestRepealInfo(@NotNull String sourceRarId, @NotNull String requestNumber,
            @NotNull Date requestDate, @NotNull String wbRegId) {
        this.sourceRarId = sourceRarId;
        this.requestNumber = requestNumber;
        // The date goes through copyDateNotNull and then roundDateStrict before storage, so equals
        // and hashCode compare that processed value rather than the argument.
        this.requestDate = HibernateUtil.roundDateStrict(DateUtils.copyDateNotNull(requestDate));
        this.wbRegId = wbRegId;
    }

    /**
     * Requires documentNumber and dateIncoming; sourceRarId and repealedRegId are passed on
     * without a check.
     */
    public static @NotNull EgaisRequestRepealInfo ofOutgoing(@NotNull EgaisRequestRepeal repeal) {
        return new EgaisRequestRepealInfo(repeal.getSourceRarId(),
                requireNonNull(repeal.getDocumentNumber(),
                        () -> format("documentNumber must be not null for outgoing repeal request: %s", repeal)),
                requireNonNull(repeal.getDateIncoming(),
                        () -> format("dateIncoming must be not null for outgoing repeal request: %s", repeal)),
                repeal.getRepealedRegId());
    }

    /**
     * Returns null only when the repealed incoming request number is null; with a number present
     * but dateIncoming null, it still throws.
     */
    public static @Nullable EgaisRequestRepealInfo ofIncomingNullable(@NotNull EgaisRequestRepeal repeal) {
        // allow null for Incoming with null incomingNumberRequest
        return repeal.getRepealedIncomingRequestNumber() == null ? null : new EgaisRequestRepealInfo(
                repeal.getSourceRarId(),
                requireNonNull(repeal.getRepealedIncomingRequestNumber(),
                        () -> format("repealedIncomingRequestNumber must be not null for incoming repeal request: %s", repeal)
                ),
                requireNonNull(repeal.getDateIncoming(),
                        () -> format("dateIncoming must be not null for incoming repeal request: %s", repeal)
                ), repeal.getRepealedRegId());
    }

    public static @NotNull EgaisRequestRepealInfo ofIncomingStrict(@NotNull EgaisRequestRepeal repeal) {
        // Throws a NullPointerException without a message when the repeal has no incoming request
        // number.
        return requireNonNull(ofIncomingNullable(repeal));
    }

    public static @NotNull EgaisRequestRepealInfo ofIncoming(@NotNull String sourceRarId, @NotNull RequestRepealWB dto) {
        return new EgaisRequestRepealInfo(sourceRarId, dto.getRequestNumber(), dto.getRequestDate(), dto.getWBRegId());
    }

    public static @NotNull EgaisRequestRepealInfo ofConfirm(@NotNull String sourceRarId, @NotNull ConfirmRepealWB dto) {
        // The confirmation's own number and date fill the request number and date slots, so a
        // confirmation equals a request only when those values match.
        return new EgaisRequestRepealInfo(sourceRarId, dto.getHeader().getConfirmNumber(),
                dto.getHeader().getConfirmDate(), dto.getHeader().getWBRegId());
    }

    public @NotNull String getRequestNumber() {
        return requestNumber;
    }

    public @NotNull Date getRequestDate() {
        return requestDate;
    }

    public @NotNull String getWbRegId() {
        return wbRegId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so subclass instances may compare equal to this class.
        if (!(o instanceof EgaisRequestRepealInfo)) return false;
        EgaisRequestRepealInfo that = (EgaisRequestRepealInfo) o;
        // sourceRarId takes part in equality even though no getter exposes it.
        return Objects.equals(sourceRarId, that.sourceRarId) &&
                Objects.equals(requestNumber, that.requestNumber) &&
                Objects.equals(requestDate, that.requestDate) &&
                Objects.equals(wbRegId, that.wbRegId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceRarId, requestNumber, requestDate, wbRegId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sourceRarId", sourceRarId)
                .add("requestNumber", requestNumber)
                .add("requestDate", requestDate)
                .add("wbRegId", wbRegId)
                .toString();
    }
}
