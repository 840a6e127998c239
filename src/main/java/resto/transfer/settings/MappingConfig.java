/*
 * Loads the mapping settings from a Spring XML context and keeps them in one shared instance. Each
 * load call picks mapping-config.xml under the server home's config folder if that file exists, or
 * the classpath copy otherwise. It then refills both strategy lists and replaces the two settings
 * objects. The getters return the live lists and objects, so callers see whatever the last load
 * put there. Before any load, the lists are empty and the settings hold freshly constructed
 * objects.
 */
package resto.transfer.settings;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import resto.back.documents.Document;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.utils.log4j.RestoLogger;

public class MappingConfig {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String FILE_NAME = "mapping-config.xml";

    /**
     * This is the only instance, since the constructor is private, so every caller shares the same
     * loaded state.
     */
    public static final MappingConfig INSTANCE = new MappingConfig();

    private final List<MappingStrategyConfig> mappingStrategies = Lists.newArrayList();

    @NotNull
    private ImportSessionConfig importSessionConfig = new ImportSessionConfig();
    @NotNull
    private RkeeperIntegrationConfig rkeeperIntegrationConfig = new RkeeperIntegrationConfig();

    private final List<DocumentResolvingConfig> documentStrategies = Lists.newArrayList();

    private MappingConfig() {
    }

    public void load() {
        SystemEnvironment system = RestoServiceLocator.get(SystemEnvironment.class);
        // For example, a home of /srv gives /srv/config/mapping-config.xml.
        File f = new File(system.getRestoServerHome() + "/config", FILE_NAME);

        LOG.info("Try load config from: " + f.getPath());
        ConfigurableApplicationContext context;
        if (f.exists()) {
            LOG.info("config exist");
            // The true flag refreshes the context right away, so the beans defined in the file are
            // created before they are read below.
            context = new FileSystemXmlApplicationContext(new String[]{f.getPath()}, true);
        } else {
            LOG.info("load default");
            context = new ClassPathXmlApplicationContext(new String[]{"/spring/" + FILE_NAME}, true);
        }

        // Clearing first keeps repeated load calls from adding the same strategies twice.
        this.mappingStrategies.clear();
        this.documentStrategies.clear();

        // The current value is passed as the fallback, so a context without such a bean keeps the
        // previous or initial settings rather than null.
        importSessionConfig = loadSingletonBean(ImportSessionConfig.class, importSessionConfig, context);
        rkeeperIntegrationConfig = loadSingletonBean(RkeeperIntegrationConfig.class, rkeeperIntegrationConfig, context);

        LOG.info(importSessionConfig.toString());
        LOG.info(rkeeperIntegrationConfig.toString());

        // Every bean of this type is added, in the iteration order of the map the context returns.
        Map<String, MappingStrategyConfig> strategies = context.getBeansOfType(MappingStrategyConfig.class);
        for (Map.Entry<String, MappingStrategyConfig> item : strategies.entrySet()) {
            this.mappingStrategies.add(item.getValue());
        }

        Map<String, DocumentResolvingConfig> documentStrategies = context.getBeansOfType(DocumentResolvingConfig.class);
        for (Map.Entry<String, DocumentResolvingConfig> item : documentStrategies.entrySet()) {
            this.documentStrategies.add(item.getValue());
        }
        context.close();
    }

    @NotNull
    private static <T> T loadSingletonBean(@NotNull Class<T> cls, @NotNull T defaultValue, @NotNull ApplicationContext context) {
        Map<String, T> beans = context.getBeansOfType(cls);
        if ((beans == null) || beans.isEmpty()) {
            LOG.info("not found bean for " + cls.getName());
            return defaultValue;
        } else {
            // When several beans of the type exist, the first entry of the returned map wins and
            // the rest are ignored.
            return beans.entrySet().iterator().next().getValue();
        }

    }

    @NotNull
    public List<MappingStrategyConfig> getMappingStrategies() {
        return mappingStrategies;
    }

    @NotNull
    public ImportSessionConfig getImportSessionConfig() {
        return importSessionConfig;
    }

    @NotNull
    public RkeeperIntegrationConfig getRkeeperIntegrationConfig() {
        return rkeeperIntegrationConfig;
    }

    public List<DocumentResolvingConfig> getDocumentStrategies() {
        return documentStrategies;
    }

    @NotNull
    public DocumentResolvingConfig getDocumentStrategy(Class<? extends Document<?>> documentClass) {
        for (DocumentResolvingConfig strategy : documentStrategies) {
            if (documentClass.equals(strategy.getDocumentClass())) {
                return strategy;
            }
        }
        return DocumentResolvingConfig.getDefault(documentClass);
    }

    /**
     * Merges the properties of all strategies by id. When two properties share an id, the one met
     * later overwrites the earlier one.
     */
    public Map<String, MappingProperty> getMappingProperties(){
        Map<String, MappingProperty> result = Maps.newHashMap();
        for (MappingStrategyConfig cfg : this.mappingStrategies) {
            for (MappingProperty prop : cfg.getProperties()) {
                result.put(prop.getId(), prop);
            }
        }

        return result;
    }
}
