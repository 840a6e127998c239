/*
 * Persists, as a cached database entity, the polling state of one document exchanged with the UTM.
 * The state covers the source id, direction, the XML query sent, the last reply, the current state
 * and presence, the last processing date and error, two request flags and a failed-attempt
 * counter. The public constructor fills every non-null field. Each setter then changes one field,
 * wrapped between the inherited updating() and update() calls. Three nested enums are stored as
 * strings, and each checks at class load that every constant name fits its column length.
 */
package resto.external.egais.transfer;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Field access means Hibernate reads and writes the private fields directly, so the setters'
 * updating()/update() wrapping runs only for changes made from application code. Loading goes
 * through CachingHibernateEntityLoader.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class UtmDocumentStatus extends CachedEntity {
    //Номер транспортной накладной
    @NotNull
    private String sourceRarId;

    //тип документа
    @Column(length = UtmDocumentType.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    private UtmDocumentType type;

    //запрос (xml) который отсылался в УТМ
    @NotNull
    private String query;

    //ид последнего ответа на запрос
    @Nullable
    private String replyId;

    //название файла последнего ответа от УТМ
    @Nullable
    private String fileName;

    //текущий статус опроса УТМ
    @Column(length = UtmDocumentState.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    private UtmDocumentState status;

    //присутствие документа в УТМ
    @Column(length = UtmDocumentPresence.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    private UtmDocumentPresence presence;

    //дата последней обработки запроса
    @NotNull
    private Date processingDate;

    //текст последней полученной ошибки
    @Type(type = "text")
    @Nullable
    private String errorMessage;

    //требуется ли удалить запрос в УТМ
    private boolean toDeleteRequest;

    //требуется ли повторно на него попробовать подать запрос
    private boolean toProcessRequest;

    //количество неудачных попыток обработать запрос
    @DefaultNumber(0)
    private int badAttemptsToProcessRequest = 0;

    //getters
    /////////////////////////////////////
    public int getItemsCount() {
        //Default method
        return 0;
    }

    protected UtmDocumentStatus() {
        //Hibernate
    }

    /**
     * Builds a fresh record with a new id from Guid.next(). errorMessage starts null, both flags
     * start false, and badAttemptsToProcessRequest starts at 0 from its field initializer.
     */
    public UtmDocumentStatus(
            @NotNull String sourceRarId,
            @NotNull UtmDocumentType type,
            @NotNull String query,
            @Nullable String replyId,
            @Nullable String fileName,
            @NotNull UtmDocumentState status,
            @NotNull UtmDocumentPresence presence,
            @NotNull Date processingDate)
    {
        super(Guid.next());
        this.sourceRarId = sourceRarId;
        this.type = type;
        this.query = query;
        this.replyId = replyId;
        this.fileName = fileName;
        this.status = status;
        this.presence = presence;
        // processingDate is passed through DateUtils.copyDate here and in setProcessingDate, so
        // both paths store the date the same way.
        this.processingDate = DateUtils.copyDate(processingDate);
        this.toDeleteRequest = false;
        this.toProcessRequest = false;
    }

    @NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    /**
     * Every setter follows the same order: updating(), then the assignment, then update(). A new
     * setter should keep that order so it behaves like the others.
     */
    public void setSourceRarId(@NotNull String sourceRarId) {
        updating();
        this.sourceRarId = sourceRarId;
        update();
    }

    public @NotNull UtmDocumentType getType() {
        return type;
    }

    public void setType(@NotNull UtmDocumentType type) {
        updating();
        this.type = type;
        update();
    }

    @NotNull
    public String getQuery() {
        return query;
    }

    public void setQuery(@NotNull String query) {
        updating();
        this.query = query;
        update();
    }

    @Nullable
    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(@Nullable String replyId) {
        updating();
        this.replyId = replyId;
        update();
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    public void setFileName(@Nullable String fileName) {
        updating();
        this.fileName = fileName;
        update();
    }

    @NotNull
    public UtmDocumentState getStatus() {
        return status;
    }

    public void setStatus(@NotNull UtmDocumentState status) {
        updating();
        this.status = status;
        update();
    }

    @NotNull
    public UtmDocumentPresence getPresence() {
        return presence;
    }

    public void setPresence(@NotNull UtmDocumentPresence presence) {
        updating();
        this.presence = presence;
        update();
    }

    @NotNull
    public Date getProcessingDate() {
        // Returns the stored Date object itself; changes meant to be tracked go through
        // setProcessingDate.
        return processingDate;
    }

    public void setProcessingDate(@NotNull Date processingDate) {
        updating();
        this.processingDate = DateUtils.copyDate(processingDate);
        update();
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        updating();
        this.errorMessage = errorMessage;
        update();
    }

    public boolean isToDeleteRequest() {
        return toDeleteRequest;
    }

    /**
     * Only stores the flag; nothing in this class acts on it or ties it to status.
     */
    public void setToDeleteRequest(boolean toDeleteRequest) {
        updating();
        this.toDeleteRequest = toDeleteRequest;
        update();
    }

    public boolean isToProcessRequest() {
        return toProcessRequest;
    }

    public void setToProcessRequest(boolean toProcessRequest) {
        updating();
        this.toProcessRequest = toProcessRequest;
        update();
    }

    public int getBadAttemptsToProcessRequest() {
        return badAttemptsToProcessRequest;
    }

    /**
     * Accepts any int, with no bound or non-negative check, so callers own the counting, for
     * example reading the value, adding 1 and setting it back.
     */
    public void setBadAttemptsToProcessRequest(int badAttemptsToProcessRequest) {
        updating();
        this.badAttemptsToProcessRequest = badAttemptsToProcessRequest;
        update();
    }

    @Override
    public String toStringOverride() {
        // Only sourceRarId, type, query and fileName appear in the text. Status, presence, dates,
        // errors and flags are left out, and query may be a whole XML request.
        return "UtmDocumentStatus{" +
                "sourceRarId='" + sourceRarId + '\'' +
                ", type=" + type +
                ", query='" + query + '\'' +
                ", fileName='" + fileName + '\'' +
                "} ";
    }

    @DataClassEntityField
    public enum UtmDocumentType implements EnumeratedAsString {
        IN, OUT;
        public static final int MAX_LENGTH = 4;
        UtmDocumentType() {
            // The check runs once per constant while the enum class is initialized. A name over
            // the limit throws and the enum becomes unusable. IN (2) and OUT (3) fit within 4.
            if(this.name().length() > MAX_LENGTH) {
                throw RestoException.format("Enum name too long: %s.%s", this.getClass().getSimpleName(), this.name());
            }
        }
    }

    @DataClassEntityField
    public enum UtmDocumentState implements EnumeratedAsString {
        PROCESSED,//успешно прошла обработку
        ERROR,//Была получена ошибка обрабатывать этот документ больше не нужно
        ERROR_TO_DELETE;//Была получена ошибка, но требуется обработать удаление такого документа
        /**
         * The longest name, ERROR_TO_DELETE, has 15 characters, so it fits within the 20 allowed
         * by the column and the check.
         */
        public static final int MAX_LENGTH = 20;
        UtmDocumentState() {
            if(this.name().length() > MAX_LENGTH) {
                throw RestoException.format("Enum name too long: %s.%s", this.getClass().getSimpleName(), this.name());
            }
        }
    }

    @DataClassEntityField
    public enum UtmDocumentPresence implements EnumeratedAsString {
        PRESENT, //документ присутствует в УТМ
        GONE,//документ отсутствует в УТМ не потому, что он исчез, а потому, что его еще не успели подать
        EXPIRED,//документ удален из УТМ и не будет там присутствовать
        REPLACED;//документ был удален из УТМ он заменен сейчас новым
        /**
         * EXPIRED has 7 characters and REPLACED 8, both within 10; adding a longer constant needs
         * this value and the column raised together.
         */
        public static final int MAX_LENGTH = 10;
        UtmDocumentPresence() {
            if(this.name().length() > MAX_LENGTH) {
                throw RestoException.format("Enum name too long: %s.%s", this.getClass().getSimpleName(), this.name());
            }
        }
        /**
         * True only for PRESENT; GONE, EXPIRED and REPLACED all return false.
         */
        public boolean isPresent() {
            return this == PRESENT;
        }
    }
}
