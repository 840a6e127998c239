/*
 * Holds the state that FilteredLogFilter reads: a concurrent set of method names to hide and two
 * flags. Logging stays off until enableLogging is called. It is also off whenever the set contains
 * the name "false", which refresh recomputes after every change to the set.
 */
package resto.utils.log4j;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Конфиг, управляющий скрытием методов в каком-то логгере
 */
public class FilteredLogConfig {
    private Set<String> filteredOutMethodNames = Sets.newConcurrentHashSet();
    private boolean loggingConfigured = true;

    // по умолчанию логгер каких либо сообщений не выводит
    private boolean loggingEnabled = false;

    /**
     * Добавляет методы для скрытия
     * @param serviceMethods имена методов, пробелы по краям отбрасываются
     */
    public void addFilteringMethods(@NotNull Collection<String> serviceMethods) {
        // Only this method trims. For example, [" a ", "false"] adds "a" and "false", which turns
        // logging off as a whole.
        filteredOutMethodNames.addAll(Collections2.transform(serviceMethods, String::trim));
        refresh();
    }

    /**
     * Adds the name exactly as given, without trimming, so it hides that method.
     */
    public void enableFilteringMethodName(@NotNull String methodName) {
        this.filteredOutMethodNames.add(methodName);
        refresh();
    }

    public void disableFilteringMethodName(@NotNull String methodName) {
        // Removing "false" turns logging back on, provided enableLogging was called.
        this.filteredOutMethodNames.remove(methodName);
        refresh();
    }

    // значение "false" среди имен отключает логгирование целиком
    private void refresh() {
        this.loggingConfigured = !filteredOutMethodNames.contains("false");
    }

    public boolean isFiltered(@NotNull String methodName) {
        return filteredOutMethodNames.contains(methodName);
    }

    public Set<String> getFilteredOutMethodNames() {
        // Returns a sorted snapshot, so later changes to the set are not reflected in it.
        return Collections.unmodifiableSet(Sets.newTreeSet(filteredOutMethodNames));
    }

    /**
     * Nothing in this class sets loggingEnabled back to false.
     */
    public void enableLogging() { this.loggingEnabled = true; }
    public boolean isLoggingEnabled() { return loggingConfigured && loggingEnabled; }

}
