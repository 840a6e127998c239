/*
 * Handles message-queue commands for the "notices" service. A "postNotices" command carries a JSON
 * body, which is parsed into a request. The request's notice list goes to the notice service to be
 * saved, and the boolean result is serialized and returned in a response. Any other command, or
 * malformed JSON, ends in a request-processing exception.
 */
package resto.iikonet.notices;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;
import resto.iikonet.IikoBizMqReader;
import resto.utils.DateUtils;

public class NoticesMqReader implements IIikoBizMqRequestProcessor {

    private static final String CMD_POST_MESSAGES = "postNotices";

    private final NoticeMqService noticeMqService;
    @NotNull
    private final Gson gson;

    protected NoticesMqReader(@NotNull NoticeMqService noticeMqService) {
        this.noticeMqService = noticeMqService;
        this.gson = IikoBizMqReader.createGson(DateUtils.DATETIME_ISO_FORMAT.getPattern());
    }

    @Override
    public boolean isEnabledForChain() {
        return false;
    }

    @Override
    public String getServiceName() {
        return "notices";
    }

    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {

        // Matching ignores case, so "POSTNOTICES" is accepted as well.
        if (CMD_POST_MESSAGES.equalsIgnoreCase(command.getCommand())) {
            return getEventsResponse(command.getBody());
        }

        throw new IikoBizRequestProcessException("Unknown notices command");
    }

    private Object getEventsResponse(@Nullable String body) {
        try {
            NoticesPostRequest request = convertToNoticesPost(body);
            boolean res = noticeMqService.save(request.getNotices());
            // The save result becomes the JSON text true or false, so a successful save yields
            // data "true".
            return new NoticesResponse(gson.toJson(res));

        } catch (JsonSyntaxException e) {
            throw new IikoBizRequestProcessException(e);
        }
    }

    private NoticesPostRequest convertToNoticesPost(@Nullable String body) throws JsonSyntaxException{

        if(StringUtils.isEmpty(body)) {
            // This check runs before parsing and is not wrapped, so an empty body surfaces as
            // IllegalArgumentException rather than the processing exception.
            throw new IllegalArgumentException("body can't be null or empty");
        }

        return gson.fromJson(body, NoticesPostRequest.class);
    }
}
