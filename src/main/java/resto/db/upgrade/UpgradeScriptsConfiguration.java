/*
 * The upgrade scripts of the server in the order they run. Without an explicit list, the concrete
 * UpgradeScript classes under resto.db.upgrade.script are found on the class path and ordered by the
 * version of their package (v1_2 before v1_10 before v2_0, scripts outside a version package last)
 * and then by class name.
 */
package resto.db.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import resto.RestoException;
import resto.utils.reflect.ReflectionUtil;

public class UpgradeScriptsConfiguration {

    private static final String SCRIPTS_PACKAGE = "resto.db.upgrade.script";
    private static final Pattern VERSION_PACKAGE = Pattern.compile("\\.v(\\d+)_(\\d+)(\\.|$)");

    @NotNull
    private final List<UpgradeScript> scripts;

    public UpgradeScriptsConfiguration(@NotNull List<? extends UpgradeScript> scripts) {
        this.scripts = Collections.unmodifiableList(new ArrayList<>(scripts));
    }

    public UpgradeScriptsConfiguration() {
        this(findScripts());
    }

    @NotNull
    public List<UpgradeScript> getScripts() {
        return scripts;
    }

    private static List<UpgradeScript> findScripts() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(UpgradeScript.class));
        List<Class<? extends UpgradeScript>> classes = new ArrayList<>();
        for (BeanDefinition definition : scanner.findCandidateComponents(SCRIPTS_PACKAGE)) {
            try {
                classes.add(Class.forName(definition.getBeanClassName()).asSubclass(UpgradeScript.class));
            } catch (ClassNotFoundException e) {
                throw RestoException.rethrow(e);
            }
        }
        classes.sort(Comparator.comparingLong(UpgradeScriptsConfiguration::versionOf)
                .thenComparing(Class::getName));
        List<UpgradeScript> result = new ArrayList<>(classes.size());
        for (Class<? extends UpgradeScript> cls : classes) {
            result.add(ReflectionUtil.createInstance(cls));
        }
        return result;
    }

    private static long versionOf(Class<?> cls) {
        Matcher matcher = VERSION_PACKAGE.matcher(cls.getName());
        return matcher.find()
                ? Long.parseLong(matcher.group(1)) * 1000 + Long.parseLong(matcher.group(2))
                : Long.MAX_VALUE;
    }
}
