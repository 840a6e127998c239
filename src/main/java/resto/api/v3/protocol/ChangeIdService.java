/*
 * Serves the "changes" remote service, which reports the protocol versions the server supports and
 * the change ids each one carries. A static initializer fills a shared map once from XML Spring
 * contexts on the classpath. Lookups read that map, while the server's own change set comes from
 * ServerChangeSetHolder at call time.
 */
package resto.api.v3.protocol;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

import resto.RestoException;
import resto.Version;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.replication.ServerChangeSetHolder;
import resto.rpc.NotTransacted;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;

/**
 * API для запроса поддерживаемых версий протокола и наборов изменений
 */
@SuppressWarnings("ClassWithTooManyDependents")
@RemoteService(name = "changes")
public class ChangeIdService {
    public static final String VERSIONS_PACKAGE = "/resto/api/v3/protocol/versions/";

    
    /**
     * Keyed by protocol version. It keeps the order in which files were first read, and a later
     * file with the same version replaces the earlier entry's value in place.
     */
    @NotNull
    private static final Map<String, VersionChangeSet> VERSIONS = new LinkedHashMap<>();

    static {
        // Any exception here fails class initialization, so no method of this class can be used
        // until the files are fixed.
        readChangeSets();
    }


    private static void readChangeSets() {
        VERSIONS.clear();
        List<Path> files;
        try {
            files = listVersionFiles();
        } catch (IOException e) {
            // A listing failure is passed to RestoException.rethrow, and its result is thrown.
            throw RestoException.rethrow(e);
        }
        for (Path file : files) {
            String fileName = file.toString();
            // Each file must define the beans "protocol-version" and "protocol-changes". The
            // context is closed once both are read, and only the copied values are kept.
            try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(fileName)) {
                String protocolVersion = context.getBean("protocol-version", String.class);
                Set<String> protocolChanges = context.getBean("protocol-changes", Set.class);
                VERSIONS.put(protocolVersion, new VersionChangeSet(protocolVersion, protocolChanges));
            }
        }
    }

    @NotNull
    public static List<Path> listVersionFiles() throws IOException {
        ResourcePatternResolver resourcesResolver = new PathMatchingResourcePatternResolver();
        // The classpath*: prefix searches every classpath root, not just the first one that has
        // the folder.
        Resource[] resources = resourcesResolver.getResources(String.format("classpath*:%s*.xml", VERSIONS_PACKAGE));

        // Only the bare file name is kept and re-prefixed with the package path, so files with the
        // same name in different roots give equal paths.
        return Arrays.stream(resources)
                .map(resource -> VERSIONS_PACKAGE + resource.getFilename())
                .map(fileName -> Paths.get(fileName))
                .collect(Collectors.toList());
    }

    @Op
    @NotTransacted
    @IgnoreUsageCheck(value = "Used in ApiV3")
    @NotNull
    public static Collection<VersionChangeSet> getVersions() {
        // Returns the map's live values view rather than a copy, ordered as the files were read.
        return VERSIONS.values();
    }

    public static boolean isVersionSupported(@NotNull String version) {
        return VERSIONS.containsKey(version);
    }

    @Op
    @NotTransacted
    @RefuseWhileStarting
    @IgnoreUsageCheck(value = "Used in ApiV3")
    @NotNull
    public static VersionChangeSet getServerVersion() {
       // Pairs the running build's short description with the change set reported by
       // ServerChangeSetHolder, not with any version read from the files.
       return new VersionChangeSet(Version.getCurrentVersion().getShortDescription(), getServerChangeSet());
    }

    @NotNull
    public static Set<String> getServerChangeSet() {
        return RestoServiceLocator.get(ServerChangeSetHolder.class).getServerChangeSet();
    }

    @Nullable
    public static Set<String> getChangeSetForVersion(@NotNull String version) {
        VersionChangeSet versionChangeSet = VERSIONS.get(version);
        // Returns null, not an empty set, for a version that no file declared.
        return versionChangeSet != null ? versionChangeSet.getChangeSet() : null;
    }
}
