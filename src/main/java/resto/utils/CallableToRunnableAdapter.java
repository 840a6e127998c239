/*
 * Runs a Callable where a Runnable is expected and keeps its result for getResult(); an exception
 * of the callable is passed on unchecked.
 */
package resto.utils;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class CallableToRunnableAdapter<T> implements Runnable {
    @NotNull
    private final Callable<T> callable;
    @Nullable
    private volatile T result;

    private CallableToRunnableAdapter(@NotNull Callable<T> callable) {
        this.callable = callable;
    }

    @NotNull
    public static <T> CallableToRunnableAdapter<T> wrap(@NotNull Callable<T> callable) {
        return new CallableToRunnableAdapter<>(callable);
    }

    @Override
    public void run() {
        try {
            result = callable.call();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * The result of the last run; null before the first.
     */
    @Nullable
    public T getResult() {
        return result;
    }
}
