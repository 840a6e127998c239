/*
 * Runtime context for running inside a Tomcat servlet container, answering the rest of the
 * server's questions through the given ServletConfig. The constructor resolves the virtual server
 * name once, from the servlet context when it exposes getVirtualServerName and otherwise
 * "Catalina/localhost", then derives the host name from it. Paths are derived from the real path
 * of the web app's "/update/" folder, context init parameters are copied into an ordered map, and
 * RestoProperties are built lazily from this context. On a failed startup it exits the JVM or
 * carries on, as chosen by "resto.startup.failed".
 */
package resto.server;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;

import resto.BaseRestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.utils.FileUtil;
import resto.utils.RuntimeUtil;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Назначение:  настройки для работы в сервлетном контейнере Tomcat
 */

public class TomcatContext extends RuntimeContext {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ServletConfig servletConfig;

    private final String virtualServerName;

    private final String virtualHostname;

    @NotNull
    private RestoProperties preloadedProperties;

    public TomcatContext(ServletConfig servletConfig) {
        this.servletConfig = servletConfig;
        this.usesDatabase = true;
        // Must stay before calcVirtualHostname, which reads virtualServerName.
        virtualServerName = calcVirtualServerName();
        virtualHostname = calcVirtualHostname();
        LOG.debug.format("Current virtual server name (not hostname!): %s", virtualServerName);
    }

    private String calcVirtualServerName() {
        //вызовется getVirtualServerName() только если версия сервлетов 3.1, иначе - ошибка вызова в рантайме
        Iterable<Method> methods = ReflectionUtil.findMethods(servletConfig.getServletContext().getClass(), "getVirtualServerName");
        // A hit means the container's ServletContext class declares getVirtualServerName, so the
        // direct call below can be made without a runtime linkage error.
        if (methods.iterator().hasNext()) {
            return servletConfig.getServletContext().getVirtualServerName();
        } else {
            // Starting with Servlet Spec 3.1
            LOG.warn.format("Servlet Spec 3.1 required. Please update to Tomcat 9.0.20 or newer: %s", servletConfig.getServletContext().getServerInfo());
            return "Catalina/localhost";
        }
    }

    private String calcVirtualHostname() {
        // The fallback name maps straight to "localhost"; otherwise the name must be exactly
        // "engine/host", e.g. "Catalina/shop" gives "shop", while "a/b/c" or a name without "/"
        // logs a warning and also gives "localhost".
        if ("Catalina/localhost".equals(virtualServerName)) {
            return "localhost";
        }
        String[] split = virtualServerName.split("/");
        if (split.length == 2) {
            return split[1];
        }
        LOG.warn.format("Cannot extract virtual host name from virtual server name %s.", virtualServerName);
        return "localhost";
    }

    @Override
    public String getVirtualServerName() {
        return virtualServerName;
    }

    @Override
    public String getVirtualHostname() {
        return virtualHostname;
    }

    @Override
    @NotNull
    public String getRestoServerHome() {
        // Returns the parent of the exploded directory, possibly redefined; getExplodedPath
        // returns the exploded directory itself.
        return getPath(true);
    }

    @Override
    @NotNull
    public File getExplodedPath() {
        return new File(getPath(false));
    }

    @NotNull
    private String getPath(boolean home) {
        // If the real path of "/update/" is ".../webapps/resto/update", its parent
        // ".../webapps/resto" is the exploded path and the next parent ".../webapps" is the home.
        File webDirFile = new File(servletConfig.getServletContext().getRealPath("/update/"));
        File restoHome;
        try {
            restoHome = webDirFile.getParentFile().getCanonicalFile();
            if(!home) {
                // The exploded path returns here, so neither the redefine parameter nor the
                // directory check below applies to it.
                return restoHome.getAbsolutePath();
            }
            restoHome = restoHome.getParentFile().getCanonicalFile();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Can't define resto home");
        }
        String redefineRestoHome = servletConfig.getServletContext().getInitParameter("redefine.resto.home");
        if(redefineRestoHome != null) {
            LOG.info("Using redefined resto home: " + redefineRestoHome);
            // The init parameter is resolved with FileUtil.resolvePath against the computed home,
            // and the result must still be an existing directory.
            restoHome = FileUtil.resolvePath(restoHome.getPath(), redefineRestoHome);
        }
        if (!restoHome.isDirectory()) {
            throw RestoException.format("%s is not directory", restoHome);
        }
        return restoHome.getAbsolutePath();
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public Map<String, String> getContextProperties() {
        ServletContext servletContext = servletConfig.getServletContext();

        // LinkedHashMap keeps the order the container enumerates the init parameters; later
        // duplicate names would overwrite earlier ones.
        Map<String, String> contextParams = new LinkedHashMap<>();
        for (String name : Collections.list(servletContext.getInitParameterNames())) {
            contextParams.put(name, servletContext.getInitParameter(name));
        }
        return contextParams;
    }

    @NotNull
    public synchronized RestoProperties getPreloadedProperties() {
        if (preloadedProperties == null) {
            preloadedProperties = new RestoProperties(new BaseRestoEnvironment(this));
        }
        return preloadedProperties;
    }

    @Override
    public void onStartupFailed() {
        // The JVM system property wins over the servlet init parameter because it is passed first
        // to firstNotNull.
        String startupFailedAction = CollectionsUtil.firstNotNull(System.getProperties().getProperty("resto.startup.failed"),
                servletConfig.getServletContext().getInitParameter("resto.startup.failed"));
        // When neither is set, the action is SYSTEM_EXIT; a value that is not an exact constant
        // name makes valueOf throw IllegalArgumentException.
        StartupFailedAction action = (startupFailedAction == null) ? StartupFailedAction.SYSTEM_EXIT : StartupFailedAction.valueOf(startupFailedAction);
        LOG.fatal.format("Startup failed. Executing action specified in \"resto.startup.failed\": %s", action);
        switch (action) {
            case SYSTEM_EXIT:
                // Exits with status 1.
                RuntimeUtil.forceSystemExit(1);
                break;
            case CONTINUE:
                // продолжаем работу
                break;
            default:
                // Reached only by StartupFailedAction constants other than SYSTEM_EXIT and
                // CONTINUE.
                throw new IllegalArgumentException(String.format("Action not supported: %s", action));
        }
    }


}
