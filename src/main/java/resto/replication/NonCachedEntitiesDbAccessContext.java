/*
 * Marks, per thread, that code may read the database past the entity cache. callInContext sets a
 * thread-local flag, runs the task, and in finally restores the flag to its prior value. isInsideContext reports
 * whether the current thread is inside such a call. Exceptions thrown by the task are passed to
 * RestoException.rethrow, and its result is thrown.
 */
package resto.replication;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Контекст, в котором разрешено обращаться в БД в обход кэша.
 *
 */
public class NonCachedEntitiesDbAccessContext
{
    /**
     * Holds TRUE only while callInContext runs on this thread; otherwise it is unset.
     */
    private static final ThreadLocal<Boolean> IN_CONTEXT = new ThreadLocal<>();

    /**
     * Выполнить операцию в контексте, в котором возможно обращение в БД в обход кэша.
     *
     * @param task вызываемая операция
     * @param <T> тип результата операции
     * @return результат выполнения операции
     */
    public static <T> T callInContext(@NotNull Callable<T> task) {
        Boolean previous = IN_CONTEXT.get();
        try {
            IN_CONTEXT.set(true);
            return task.call();
        } catch (Exception ex) {
            throw RestoException.rethrow(ex);
        } finally {
            // The flag is restored to its value before this call, so once a nested callInContext
            // returns, the rest of the outer call still reads as inside the context.
            if (previous == null) {
                IN_CONTEXT.remove();
            } else {
                IN_CONTEXT.set(previous);
            }
        }
    }

    /**
     * Возвращает информацию о том, находится ли текущая операция в контексте, в котором допустимо обращение в БД
     * в обход кэша.
     *
     * @return true, если находимся внутри контекста, выполняется в рамках операции {@link #callInContext},
     *      false иначе
     */
    public static boolean isInsideContext() {
        // An unset value is null; Boolean.TRUE.equals turns that into false without unboxing.
        return Boolean.TRUE.equals(IN_CONTEXT.get());
    }
}
