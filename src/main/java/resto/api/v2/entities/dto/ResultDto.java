/*
 * Wraps an API payload with a status, a list of errors and an optional revision number. The
 * constructor that is called fixes the status: passing errors gives ERROR, and passing only a
 * payload gives SUCCESS. The class-level NON_NULL rule drops a null response or revision from the
 * JSON. An empty error list is not null, so it is still written.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v2.closedSessions.dto.ErrorDto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class ResultDto<T>
{
    private ResultStatus result;
    /**
     * Successful results keep this empty list, so their JSON carries an empty errors array.
     */
    private List<ErrorDto> errors = Collections.emptyList();

    @Nullable
    private T response;
    @Nullable
    private Integer revision;

    /**
     * The status is ERROR even if the list passed in is empty, and a partial response can travel
     * alongside the errors.
     */
    public ResultDto(List<ErrorDto> errors, final @Nullable T response)
    {
        this.result = ResultStatus.ERROR;
        this.errors = errors;
        this.response = response;
    }

    public ResultDto(@Nullable T response)
    {
        result = ResultStatus.SUCCESS;
        this.response = response;
    }

    /**
     * Builds a SUCCESS result and attaches the revision. A null revision is simply omitted from
     * the output.
     */
    public static <T> ResultDto<T> of(T result, Integer revision) {
        ResultDto<T> resultDto = new ResultDto<>(result);
        resultDto.setRevision(revision);
        return resultDto;
    }

    public ResultStatus getResult()
    {
        return result;
    }

    @NotNull
    public List<ErrorDto> getErrors()
    {
        return errors;
    }

    public void setError(List<ErrorDto> error)
    {
        this.errors = error;
    }

    @Nullable
    public Integer getRevision()
    {
        return revision;
    }

    public void setRevision(@Nullable Integer revision)
    {
        this.revision = revision;
    }
}
