/*
 * Finds every concrete AbstractExporter subclass under the resto.transfer.csv package by classpath
 * scanning and returns a fresh instance of each. Each call rescans and creates new objects, so
 * results are not shared between callers.
 */
package resto.transfer.csv.export;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Modifier;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import resto.utils.log4j.RestoLogger;

public final class Exporters {
    private Exporters() {
    }

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static Iterable<AbstractExporter<?, ?, ?>> getExporters() {
        final ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(AbstractExporter.class));
        final ImmutableList.Builder<AbstractExporter<?,?,?>> result = ImmutableList.builder();
        final String base = "resto.transfer.csv";
        for (BeanDefinition definition : scanner.findCandidateComponents(base)) {
            try {
                Class<?> exporterClass = Class.forName(definition.getBeanClassName());
                // Abstract subclasses are found by the scan too but cannot be instantiated, so
                // they are skipped.
                if ((exporterClass.getModifiers() & Modifier.ABSTRACT) != 0) {
                    continue;
                }
                result.add(AbstractExporter.class.cast(exporterClass.newInstance()));
            } catch (Throwable e) {
                LOG.error.stacktrace(e);
            }
        }
        return result.build();
    }
}
