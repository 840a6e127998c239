/*
 * Finds classes by walking the .class files under the given directories on disk, and passes them
 * to the parent's addFilteredDataClasses. The constructor turns each directory into one Spring
 * resource pattern. initEntityClasses resolves every pattern through getClasses and merges the
 * results into one set. getClasses reads each class name from the file's bytecode, then loads the
 * class by that name without running its static initializers. An IOException while listing
 * resources is rethrown through RestoException, and a class that cannot be loaded aborts the whole
 * scan.
 */
package resto.db;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.apache.commons.beanutils.converters.ClassConverter;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Resolves entity classes by scanning class files in the given directories.
 */
public class PathEntityClassesResolver extends AbstractEntityClassesResolver {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	private final ImmutableSet<String> pathPatterns;

	public PathEntityClassesResolver(Iterable<Path> classesDirs) {
		ImmutableSet.Builder<String> builder = ImmutableSet.builder();
		for (Path classesDir : classesDirs) {
			String path = String.format("file:%s/**/*.class", classesDir);
			builder.add(path);
		}
		this.pathPatterns = builder.build();
	}
	public ImmutableSet<String> getPathPatterns() {return pathPatterns;}
	
	@Override
	protected Set<Class<?>> initEntityClasses() {
		final Set<Class<?>> result = Sets.newHashSet();
		try {
			for (String pathPattern : pathPatterns) {
				addFilteredDataClasses(result, getClasses(pathPattern));
			}
			return result;
		}
		catch (IOException e) {
			throw RestoException.rethrow(e);
		}
	}

	private static Set<Class<?>> getClasses(String pathPattern) throws IOException {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Resolving resources for path " + pathPattern);
		}
		PathMatchingResourcePatternResolver resourceLoader = new PathMatchingResourcePatternResolver();
		Resource[] resources = resourceLoader.getResources(pathPattern);
		if (LOG.isTraceEnabled()) {
			LOG.trace("Resolved " + resources.length + " resources for path " + pathPattern);
		}
		CachingMetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
		Set<Class<?>> result = Sets.newHashSet();
		for (Resource resource : resources) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Resolving class " + resource.getFilename());
			}
			if (resource.isReadable() && resource.getFilename().endsWith(".class")) {
				// Spring parses the class file itself, so no class is loaded just to learn its
				// name.
				MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
				String className = metadataReader.getClassMetadata().getClassName();
				Class<?> clazz;
				try {
					// Passing false skips static initialization, and only classes visible to
					// ClassConverter's class loader can be found.
					clazz = Class.forName(className, false, ClassConverter.class.getClassLoader());
				}
				catch (Throwable e) {
					throw new RuntimeException("Class not found for resource: " + resource, e);
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace("Class resolved: " + clazz.getName());
				}
				result.add(clazz);
			}
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Resolved " + result.size() + " classes for path " + pathPattern);
		}
		return result;
	}
	
}
