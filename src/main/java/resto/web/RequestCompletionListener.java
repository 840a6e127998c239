/*
 * A request filter that writes its access-log entry when the request is completed: the request
 * listener calls logCompletion once the response has been written.
 */
package resto.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public interface RequestCompletionListener {

    void logCompletion(@NotNull HttpServletRequest request);
}
