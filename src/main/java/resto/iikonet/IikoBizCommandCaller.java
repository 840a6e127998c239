/*
 * Dispatches an incoming command to a handler by turning its body into the argument that handler
 * expects. Each call overload matches one functional interface: the raw string, a UUID parsed from
 * the body, either of those plus the command's maxResults, or an object deserialised from JSON
 * with Gson, optionally with the sourceKey. The handler's result is returned unchanged.
 */
package resto.iikonet;

import com.google.gson.Gson;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikobiz.IikoBizRequestProcessException;

public class IikoBizCommandCaller {

    @NotNull
    private final Gson gson;

    public IikoBizCommandCaller(@NotNull Gson gson) {
        this.gson = gson;
    }

    public <TResult> TResult call(@NotNull IikoBizCommand command, @NotNull MqMethodString<TResult> method) {
        return method.call(requireNonNullBody(command));
    }

    public <TResult> TResult call(@NotNull IikoBizCommand command, @NotNull MqMethodUuid<TResult> method) {
        // UUID.fromString throws IllegalArgumentException for a body that is not a UUID, so a bad
        // body fails here before the handler runs.
        return method.call(UUID.fromString(requireNonNullBody(command)));
    }

    public <TResult> TResult call(@NotNull IikoBizCommand command, @NotNull MqMethodUuidMaxResult<TResult> method) {
        return method.call(UUID.fromString(requireNonNullBody(command)), command.getMaxResults());
    }

    public <TResult> TResult call(@NotNull IikoBizCommand command, @NotNull MqMethodStringMaxResult<TResult> method) {
        return method.call(requireNonNullBody(command), command.getMaxResults());
    }

    public <TArg, TResult> TResult call(@NotNull IikoBizCommand command, @NotNull MqMethodJson<TArg, TResult> method, @NotNull Class<TArg> argType) {
        // The JSON overloads skip requireNonNullBody, so a null body reaches Gson without the null
        // check that the string and UUID overloads make.
        var arg = gson.<TArg>fromJson(command.getBody(), argType);
        return method.call(arg);
    }

    public <TArg, TResult> TResult call(@NotNull IikoBizCommand command, @NotNull MqMethodJsonSourceKey<TArg, TResult> method, @NotNull Class<TArg> argType) {
        var arg = gson.<TArg>fromJson(command.getBody(), argType);
        return method.call(arg, command.getSourceKey());
    }

    @NotNull
    private String requireNonNullBody(@NotNull IikoBizCommand command) {
        var body = command.getBody();
        if (body == null) {
            // A null body becomes IikoBizRequestProcessException here rather than failing later
            // inside the handler or in UUID parsing.
            throw new IikoBizRequestProcessException("Request body can't be null");
        }
        return body;
    }

    @FunctionalInterface
    public interface MqMethodString<TResult> {
        TResult call(@NotNull String arg);
    }

    @FunctionalInterface
    public interface MqMethodUuid<TResult> {
        TResult call(@NotNull UUID arg);
    }

    @FunctionalInterface
    public interface MqMethodUuidMaxResult<TResult> {
        TResult call(@NotNull UUID arg, @Nullable Integer maxResult);
    }

    @FunctionalInterface
    public interface MqMethodStringMaxResult<TResult> {
        TResult call(@NotNull String arg, @Nullable Integer maxResult);
    }

    @FunctionalInterface
    public interface MqMethodJson<TArg, TResult> {
        TResult call(TArg arg);
    }

    @FunctionalInterface
    public interface MqMethodJsonSourceKey<TArg, TResult> {
        TResult call(TArg arg, String sourceKey);
    }
}
