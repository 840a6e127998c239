/*
 * Reply of a remote registration server, read from its JSON body: whether the call failed and
 * the server's own text about the outcome, shown to the user when it failed.
 */
package resto.back;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {

    @JsonProperty("error")
    private boolean error;

    @JsonProperty("result")
    @Nullable
    private String result;

    // for Jackson
    protected Result() {
    }

    public boolean isError() {
        return error;
    }

    @Nullable
    public String getResult() {
        return result;
    }
}
