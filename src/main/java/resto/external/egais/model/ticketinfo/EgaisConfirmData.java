/*
 * Holds the act number, act date, comment and optional identity taken from an EGAIS confirmation
 * document, giving one value type for several document schemas. Each static `of` overload reads
 * the same four header values from one generated DTO version and passes them to the private
 * constructor. The repeal-confirmation overload fills the act number and date from its own confirm
 * number and confirm date. Instances are immutable apart from the returned date object, and
 * compare by all four fields.
 */
package resto.external.egais.model.ticketinfo;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.external.egais.dto.generated.ConfirmRepealWB;
import resto.external.egais.dto.generated.WayBillActType;
import resto.external.egais.dto.generated.WayBillActTypeV2;
import resto.external.egais.dto.generated.WayBillActTypeV3;
import resto.external.egais.dto.generated.WayBillActTypeV4;
import resto.utils.DateUtils;

@DataClassEntityField
public class EgaisConfirmData {
    
    @Nullable
    private final String identity;
    @NotNull
    private final String actNumber; // Номер акта по данным документа подтверждения
    @NotNull
    private final Date actDate; // Дата акта по данным документа подтверждения
    @Type(type = "text")
    @Nullable
    private final String confirmComment; // Комментарий в документе подтверждения

    /**
     * Leaves every field null, so an instance built this way breaks the NotNull contracts on
     * actNumber and actDate until the fields are filled by other means.
     */
    @ConstructorWithoutArgs
    protected EgaisConfirmData() {
        identity = null;
        actNumber = null;
        actDate = null;
        confirmComment = null;
    }

    private EgaisConfirmData(@Nullable String identity, @NotNull String actNumber, @NotNull Date actDate, @Nullable String confirmComment) {
        this.identity = identity;
        this.actNumber = actNumber;
        this.actDate = DateUtils.copyDate(actDate);
        this.confirmComment = confirmComment;
    }

    /**
     * All four WayBillAct overloads are the same apart from the DTO type; a change to one mapping
     * usually has to be repeated in the others so that stored data stays consistent across schema
     * versions.
     */
    @NotNull
    public static EgaisConfirmData of(WayBillActType dto) {
        return new EgaisConfirmData(
                dto.getIdentity(),
                dto.getHeader().getACTNUMBER(),
                dto.getHeader().getActDate(),
                dto.getHeader().getNote()
        );
    }

    @NotNull
    public static EgaisConfirmData of(WayBillActTypeV2 dto) {
        return new EgaisConfirmData(
                dto.getIdentity(),
                dto.getHeader().getACTNUMBER(),
                dto.getHeader().getActDate(),
                dto.getHeader().getNote()
        );
    }

    @NotNull
    public static EgaisConfirmData of(WayBillActTypeV3 dto) {
        return new EgaisConfirmData(
                dto.getIdentity(),
                dto.getHeader().getACTNUMBER(),
                dto.getHeader().getActDate(),
                dto.getHeader().getNote()
        );
    }

    @NotNull
    public static EgaisConfirmData of(WayBillActTypeV4 dto) {
        return new EgaisConfirmData(
                dto.getIdentity(),
                dto.getHeader().getACTNUMBER(),
                dto.getHeader().getActDate(),
                dto.getHeader().getNote()
        );
    }

    /**
     * The repeal confirmation has no act number or act date, so its confirm number and confirm
     * date are stored in those fields instead, and callers cannot tell the two sources apart from
     * the stored values.
     */
    @NotNull
    public static EgaisConfirmData of(ConfirmRepealWB dto) {
        return new EgaisConfirmData(
                dto.getIdentity(),
                dto.getHeader().getConfirmNumber(),
                dto.getHeader().getConfirmDate(),
                dto.getHeader().getNote()
        );
    }

    @Nullable
    public String getIdentity() {
        return identity;
    }

    @NotNull
    public String getActNumber() {
        return actNumber;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this instance's
     * state and its hashCode.
     */
    @NotNull
    public Date getActDate() {
        return actDate;
    }

    @Nullable
    public String getConfirmComment() {
        return confirmComment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance with equal fields compares equal, unlike
        // EgaisResultData, which requires the exact same class.
        if (!(o instanceof EgaisConfirmData)) return false;
        EgaisConfirmData that = (EgaisConfirmData) o;
        return Objects.equals(identity, that.identity) &&
                Objects.equals(actNumber, that.actNumber) &&
                Objects.equals(actDate, that.actDate) &&
                Objects.equals(confirmComment, that.confirmComment);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances always hash alike.
        return Objects.hash(identity, actNumber, actDate, confirmComment);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("identity", identity)
                .add("actNumber", actNumber)
                .add("actDate", actDate)
                .add("confirmComment", confirmComment)
                .toString();
    }
}
