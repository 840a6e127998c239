/*
 * Finds the data classes in the resto packages on the class path. Class files are read without
 * loading the classes; only the classes carrying a data class annotation (@RootCachedEntity,
 * @DataClass, @DataClassEntityField or a JPA entity annotation) are loaded, without their static
 * initializers.
 */
package resto.db;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Scans the class files under the resto packages and loads only those that carry one of the data
 * class annotations.
 */
public class ClassPathEntityClassesResolver extends AbstractEntityClassesResolver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The classpath* prefix collects matches from every class-path root, jars included, and **
     * descends into all subpackages of resto.
     */
    private static final String CLASSES_PATTERN = "classpath*:resto/**/*.class";
    /**
     * Matched by fully qualified name against annotations declared directly on the class, so an
     * annotation present only on a superclass does not count.
     */
    private static final List<String> DATA_CLASS_ANNOTATIONS = List.of(
            RootCachedEntity.class.getName(), DataClass.class.getName(), DataClassEntityField.class.getName(),
            javax.persistence.Entity.class.getName(), MappedSuperclass.class.getName(), Embeddable.class.getName());

    @Override
    protected Set<Class<?>> initEntityClasses() {
        PathMatchingResourcePatternResolver resourceLoader = new PathMatchingResourcePatternResolver(getClass().getClassLoader());
        // Reads annotation metadata from the class bytes, so no scanned class is loaded just to be
        // checked.
        CachingMetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
        Set<Class<?>> candidates = new HashSet<>();
        try {
            for (Resource resource : resourceLoader.getResources(CLASSES_PATTERN)) {
                // Entries that cannot be opened are skipped rather than failing the scan.
                if (!resource.isReadable()) {
                    continue;
                }
                MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                AnnotationMetadata metadata = metadataReader.getAnnotationMetadata();
                if (DATA_CLASS_ANNOTATIONS.stream().anyMatch(metadata::hasAnnotation)) {
                    // Passing false loads the class without running its static initializers,
                    // through the same class loader that found the resources.
                    candidates.add(Class.forName(metadata.getClassName(), false, getClass().getClassLoader()));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // Any class file that cannot be read, or class that cannot be loaded, aborts the whole
            // resolution, so no partial set is returned.
            throw RestoException.wrap(e).format("Cannot resolve entity classes on the class path");
        }
        Set<Class<?>> result = new HashSet<>();
        // The candidates pass through the inherited addFilteredDataClasses, and the logged count
        // is the size of that filtered result.
        addFilteredDataClasses(result, candidates);
        LOG.debug.format("Resolved %d entity classes on the class path", result.size());
        return result;
    }
}
