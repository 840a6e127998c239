/*
 * Builds and parses EGAIS exchange file names of the form date_time_fsRarId_documentName_randomId,
 * with an optional _replyId suffix and the .xml extension. generateFileName produces such a name
 * for outgoing files, while createEgaisMessageFileDescription splits an incoming name with the
 * service's TO_PARSE_PATTERN into a holder whose fields are set only by the private constructor
 * and read through getters.
 */
package resto.external.egais.files;

import java.util.Date;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;

public class EgaisMessageFileDescription {
    /** Date in format "YYYY-MM-DD" */
    @NotNull
    private String date;
    /** Time in format "Hour-Minute" with ":" replaced with "-" */
    @NotNull
    private String time;
    /** FsrarId taken from the file name */
    @NotNull
    private String fsRarId;
    /** Document name */
    @NotNull
    private String documentName;
    /** Random id used to distinguish files with one document name saved at same time */
    @NotNull
    private String randomId;
    /** Optional reply id, the last part of the file name */
    @Nullable
    private String replyId;

    /**
     * Reachable only through createEgaisMessageFileDescription, so every instance comes from a
     * name that matched the pattern.
     */
    private EgaisMessageFileDescription(@NotNull String date, @NotNull String time, @NotNull String fsRarId, @NotNull String documentName, @NotNull String randomId, @Nullable String replyId) {
        this.date = date;
        this.time = time;
        this.fsRarId = fsRarId;
        this.documentName = documentName;
        this.randomId = randomId;
        this.replyId = replyId;
    }

    @NotNull
    public static String generateFileName(@NotNull String fsRarId, @NotNull String documentType, @NotNull Guid randomId, @Nullable String replyId) {
        // %tF gives the date as year-month-day, and %<tH-%<tM reuses the same Date for a
        // zero-padded 24-hour hour and minute joined by "-", so the name holds no ":"; a null
        // replyId yields a name ending in the random id before .xml.
        return String.format("%tF_%<tH-%<tM_%s_%s_%s%s.xml", new Date(), fsRarId, documentType, randomId, replyId == null ? "" : "_" + replyId);
    }

    @NotNull
    public static EgaisMessageFileDescription createEgaisMessageFileDescription(@NotNull String fileName) {
        Matcher matcher = EgaisMessageFileService.TO_PARSE_PATTERN.matcher(fileName);
        if (!(matcher.matches() && matcher.groupCount() == 7)) {
            throw RestoException.format("Failed to parse fileName %s", fileName);
        }
        // Group 6 is the whole optional "_replyId" including its separator, so group 7 holds the
        // bare reply id and is null when the suffix is absent.
        return new EgaisMessageFileDescription(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5), matcher.group(7));
    }

    @NotNull
    public String getDate() {
        return date;
    }

    @NotNull
    public String getTime() {
        return time;
    }

    @NotNull
    public String getFsRarId() {
        return fsRarId;
    }

    @NotNull
    public String getDocumentName() {
        return documentName;
    }

    @NotNull
    public String getRandomId() {
        return randomId;
    }

    @Nullable
    public String getReplyId() {
        return replyId;
    }
}
