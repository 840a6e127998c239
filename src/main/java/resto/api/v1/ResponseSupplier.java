/*
 * Work of a cloud service v1 API handler that produces the object to answer with; it may throw
 * any exception, which IikoBizApiService.createResponse turns into an error response.
 */
package resto.api.v1;

@FunctionalInterface
public interface ResponseSupplier<T> {
    T get() throws Exception;
}
