/*
 * Builds and stores the settings for importing documents from a primary server, and lists the
 * entity classes the import covers. Request parameters are laid over either a deep copy of the
 * single stored settings entity or freshly built defaults, so parsing never changes the stored
 * instance. saveSettings then writes the result back under the stored id, which keeps at most one
 * settings record. getImportingPersistedEntityClasses collects the simple names of replicated
 * entity classes plus the classes they reference.
 */
package resto.transfer.sync;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporationService;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationMetadataRepository;
import resto.utils.DateUtils;
import resto.utils.reflect.ReflectionUtil;

public class ImportHelper {

    /**
     * Keys looked up in the request parameter map given to parseRequestParameters.
     */
    public static final String P_URL = "url";
    public static final String P_LOGIN = "login";
    public static final String P_PASSWORD = "password";
    public static final String P_REMEMBER = "remember";
    public static final String P_DATE_FROM = "from";
    public static final String P_DATE_TO = "to";
    public static final String P_DOC_TYPE = "type";
    public static final String P_UPDATE_ASSEMBLY_CHARTS = "updateAssemblyCharts";

    /**
     * The defaults are a local server address, every document type, the predefined admin user's
     * system name as login, and a period running from the period start date to today. No id is set
     * here; saveSettings assigns one.
     */
    public static PrimaryServerImportSettings getDefaultSettings() {
        PrimaryServerImportSettings result = new PrimaryServerImportSettings();
        result.setUrl("http://localhost:8080/resto");
        result.setDocumentTypes(Arrays.asList(DocumentType.values()));
        result.setLogin(PredefinedGuids.USER_ADMIN.getSystemName());
        result.setDateFrom(getPeriodStartDate());
        result.setDateTo(DateUtils.toDate(LocalDate.now()));
        return result;
    }

    /**
     * The result depends on the current edition, so defaults differ between chain and
     * single-restaurant installations.
     */
    public static Date getPeriodStartDate() {
        if (EditionManager.getInstance().current().isChain())
            // для сетей берётся дата корпорации
            return CorporationService.getPeriodStartDate(null);
        // иначе начальная дата берётся из текущего подразделения
        return CorporationService.getPeriodStartDate(CorporationService.getRMSCorporatedHierarchy().getDepartment());
    }

    /**
     * Парсит параметры запроса в {@link resto.transfer.sync.PrimaryServerImportSettings}.
     * Отсутствующие параметры берутся из сохранённых настроек, а если их нет, из настроек по умолчанию.
     *
     * @param request параметры запроса
     * @return настройки
     */
    public static PrimaryServerImportSettings parseRequestParameters(final Map<String, String[]> request) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final PrimaryServerImportSettings settings = entityManager.callTransacted(() -> {
            // getOnlyElement with a default returns null when nothing is stored and throws
            // IllegalArgumentException if more than one settings entity exists.
            final PrimaryServerImportSettings persistedSettings = Iterables.getOnlyElement(entityManager.getAll(PrimaryServerImportSettings.class), null);
            if (persistedSettings != null) {
                // The deep clone keeps the setters below from changing the stored entity itself.
                return EntityUtil.deepClone(persistedSettings);
            }
            return getDefaultSettings();
        });

        // Only the first value of a repeated parameter is used. A missing parameter or an empty
        // array keeps the current value.
        settings.setUrl(getParameterValue(request, P_URL, settings.getUrl()));
        settings.setLogin(getParameterValue(request, P_LOGIN, settings.getLogin()));

        // A missing parameter is passed to parse as null, and the stored date is passed as parse's
        // fallback value.
        Date dateFrom = DateUtils.parse(getParameterValue(request, P_DATE_FROM, null), DateUtils.DATE_FORMAT.getPattern(), settings.getDateFrom());
        settings.setDateFrom(dateFrom);
        Date dateTo = DateUtils.parse(getParameterValue(request, P_DATE_TO, null), DateUtils.DATE_FORMAT.getPattern(), settings.getDateTo());
        settings.setDateTo(dateTo);

        // Unlike single-value parameters, every value of type is used; for example, type=A&type=B
        // selects both. A missing parameter keeps the stored set.
        Collection<String> documentTypes = getAllParameterValues(request, P_DOC_TYPE);
        if (documentTypes != null) {
            final List<DocumentType> documentTypeList = Lists.newArrayList();
            for (String type : documentTypes) {
                // valueOf throws IllegalArgumentException for a name that matches no constant,
                // which ends parsing.
                documentTypeList.add(DocumentType.valueOf(type));
            }
            settings.setDocumentTypes(documentTypeList);
        }
        return settings;
    }

    private static String getParameterValue(Map<String, String[]> request, String parameter, String defValue) {
        final String[] paramVals = request.get(parameter);
        return paramVals != null && paramVals.length != 0 ? paramVals[0] : defValue;
    }

    @Nullable
    private static Collection<String> getAllParameterValues(Map<String, String[]> request, String parameter) {
        final String[] paramVals = request.get(parameter);
        return paramVals != null ? Arrays.asList(paramVals) : null;
    }

    /**
     * The passed object is changed by taking the stored id, or a newly generated Guid when none is
     * stored, so the merge updates the single settings record instead of adding a second one.
     */
    public static void saveSettings(@NotNull final PrimaryServerImportSettings importSettings) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> {
            final PrimaryServerImportSettings persistedSettings = Iterables.getOnlyElement(entityManager.getAllCopy(PrimaryServerImportSettings.class), null);
            importSettings.setId(persistedSettings != null ? persistedSettings.getId() : Guid.next());
            entityManager.mergeSaveOrUpdate(importSettings);
        });
    }

    public static List<String> getImportingPersistedEntityClasses() {
        final ReplicationMetadataRepository repository = RestoServiceLocator.get(ReplicationMetadataRepository.class);
        final List<String> classes = Lists.newArrayList();
        // Starts from the replication classes that are PersistedEntity subclasses, and the set
        // removes duplicates.
        final Set<Class<? extends PersistedEntity>> allClasses = Sets.newHashSet(ReflectionUtil.getSubclasses(repository.getReplicationClasses(), PersistedEntity.class));
        // The set is passed in to be extended with referenced classes, which is why the loop below
        // checks again for PersistedEntity.
        EntityUtil.addReferencedClasses(allClasses, PersistedEntity.class);
        for (Class<?> cls : allClasses) {
            if (PersistedEntity.class.isAssignableFrom(cls)) {
                // Only simple names are collected, so same-named classes in different packages
                // give repeated entries.
                classes.add(cls.getSimpleName());
            }
        }
        return classes;
    }
}
