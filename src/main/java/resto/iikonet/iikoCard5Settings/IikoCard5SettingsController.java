/*
 * Pulls per-organization card settings from the cloud service and writes them into the matching
 * IikoCard51DepartmentSettings. syncSettings drives a run outside any transaction: it checks that
 * exchange is allowed, then collects the CRM ids of synchronizable departments in one short
 * transaction. It queries each id over REST with no transaction open. A second transaction then
 * pairs each department with its fetched response by CRM id and copies the values in. The static
 * helpers decide which departments qualify and work with any EntityManager.
 */
package resto.iikonet.iikoCard5Settings;

import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard51.IikoCard51DepartmentSettings;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.iikobiz.CheckExchange;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

public class IikoCard5SettingsController {

    private static final RestoLogger LOG = RestoLogger.getLogger(IikoCard5SettingsController.class);
    @NotNull
    private final IikoCard5SettingsRestClient client;
    @NotNull

    protected final EntityManager em;

    public IikoCard5SettingsController(@NotNull EntityManager em, @NotNull IikoCard5SettingsRestClient client) {
        this.em = em;
        this.client = client;
    }

    /**
     * A chain server yields every non-deleted department. A single server yields only its own RMS
     * department, which isDepartmentSynchronizable may still reject.
     */
    @NotNull
    public static Collection<DepartmentEntity> getAllDepartments(EntityManager em) {
        return ServerInstance.isChain()
                ? em.getAllNotDeletedCopy(DepartmentEntity.class)
                : Collections.singleton(em.getSingleton(ServerInstance.class).getRmsDepartment());
    }

    /**
     * Iterables.getOnlyElement throws when there is no non-deleted IikoCard51Settings or more than
     * one, so callers depend on exactly one existing.
     */
    public static IikoCard51Settings getIikoCard51Settings(EntityManager em) {
        return Iterables.getOnlyElement(em.getAllNotDeletedCopy(IikoCard51Settings.class));
    }

    /**
     * Checks run in order: deleted, missing crmId, then no department-specific settings, and the
     * first failure returns false. Deleted departments are skipped silently. The other two log a
     * warning unless quiet is set.
     */
    public static boolean isDepartmentSynchronizable(
            @NotNull IikoCard51Settings iikoCard51Settings,
            @NotNull DepartmentEntity departmentEntity,
            boolean quiet
    ) {
        if (departmentEntity.isDeleted())
            return false;
        if (departmentEntity.getCrmId() == null) {
            if (!quiet)
                LOG.warn.format("Department '%s' has no crmId, skipping settings sync", departmentEntity.getName());
            return false;
        }
        IikoCard51DepartmentSettings departmentSettings = iikoCard51Settings.getDepartmentSpecific().get(departmentEntity);
        if (departmentSettings == null) {
            if (!quiet)
                LOG.warn.format("Department '%s' wasn't connected to %s, skipping settings sync", departmentEntity.getName(), BrandInfo.CLOUD_API_LEGACY);
            return false;
        }
        return true;
    }

    /**
     * Immutable pair used to carry a key and value together through the streams in syncSettings.
     */
    @NotNull
    public static <K, V> Map.Entry<K, V> newEntry(@NotNull K key, @NotNull V value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /**
     * Returns how many departments had their settings overwritten. It returns null when exchange
     * is not allowed or no department qualifies. Each database phase opens its own transaction
     * through em.callTransacted, and the network calls run between them.
     */
    @NotTransacted
    @Nullable
    public Integer syncSettings(@NotNull OrganizationSettingsRequest requestParam) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertNotInsideContextAndReadonlyContext();
        var service = RestoServiceLocator.getInstance();
        IikoNetCheckExchangeClient checkExchangeClient =
                service.getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient");
        // The check-exchange client is looked up by its bean name. Any status other than ALLOWED
        // ends the run before the database is touched.
        CheckExchange status = checkExchangeClient.checkExchangeIsPossible();
        if (status != CheckExchange.ALLOWED) {
            LOG.info.format("JMS: exchange with %s is not allowed. Current exchange status: %s", BrandInfo.CLOUD_API_LEGACY, status);
            return null;
        }
        // Warnings for skipped departments are logged in this pass (quiet false), so the second
        // pass can stay quiet. Collecting into a Set means departments that share a CRM id cause
        // only one request.
        Set<String> crmIds = em.callTransacted(() -> getSynchronizableDepartments(getIikoCard51Settings(em), false)
                .stream()
                .map(DepartmentEntity::getCrmId)
                .collect(Collectors.toSet()));
        if (crmIds.isEmpty()) {
            LOG.info.format("JMS exchange with %s: requested records: %d, retrieved records: %d, updated records: %d", BrandInfo.CLOUD_API_LEGACY, 0, 0, 0);
            return null;
        }
        // Ids are queried one after another. A RestoException from any failed query escapes the
        // stream and aborts the run before the second transaction, so no department is updated.
        // Keys come from a Set, so toMap never meets a duplicate.
        Map<String, OrganizationSettingsResponse> incoming = crmIds.stream()
                .map(crmId -> newEntry(crmId, queryOrganizationSettings(requestParam, crmId)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (incoming.isEmpty()) {
            LOG.info.format("JMS exchange with %s: requested records: %d, retrieved records: %d, updated records: %d", BrandInfo.CLOUD_API_LEGACY, crmIds.size(), 0, 0);
            return null;
        }
        return em.callTransacted(() -> {
            // Example: departments D1 and D2 share crmId A and D3 has crmId B. Two requests are
            // sent and forSync gets three pairs. The run returns 3, because the count is per
            // department, not per crmId.
            IikoCard51Settings iikoCard51Settings = getIikoCard51Settings(em);
            // departments without fetched settings are skipped
            List<Map.Entry<IikoCard51DepartmentSettings, OrganizationSettingsResponse>> forSync = getSynchronizableDepartments(iikoCard51Settings, true).stream()
                    .map(departmentEntity -> newEntry(departmentEntity.getCrmId(), iikoCard51Settings.getDepartmentSpecific().get(departmentEntity)))
                    .flatMap(entry -> Optional.ofNullable(incoming.get(entry.getKey()))
                            .map(newValue -> Stream.of(newEntry(entry.getValue(), newValue)))
                            .orElseGet(Stream::empty)
                    )
                    .collect(Collectors.toList());
            if (!forSync.isEmpty()) {
                // The setter calls sit between updating() and update() on the parent settings
                // object. When no pair matched, neither is called and the settings are left
                // untouched.
                iikoCard51Settings.updating();
                forSync.forEach(entry -> updateSettingsInDepartment(entry.getKey(), entry.getValue()));
                iikoCard51Settings.update();
            }
            LOG.info.format("JMS exchange with %s: requested records: %d, retrieved records: %d, updated records: %d", BrandInfo.CLOUD_API_LEGACY, crmIds.size(), incoming.size(), forSync.size());
            return forSync.size();
        });
    }

    public Set<DepartmentEntity> getSynchronizableDepartments(IikoCard51Settings iikoCard51Settings, boolean quiet) {
        return getAllDepartments(em).stream()
                .filter(departmentEntity -> isDepartmentSynchronizable(iikoCard51Settings, departmentEntity, quiet))
                .collect(Collectors.toSet());
    }

    @NotNull
    private OrganizationSettingsResponse queryOrganizationSettings(@NotNull OrganizationSettingsRequest request, @NotNull String crmId) {
        Gson gson = new Gson();
        OrganizationSettingsResponse response = gson.fromJson(
                sendRequest(new IikoCard5SettingsRequest(crmId, null, 0, gson.toJson(request))),
                OrganizationSettingsResponse.class);
        return response;
    }

    @NotNull
    private String sendRequest(@NotNull IikoCard5SettingsRequest request) {
        IikoCard5SettingsResponse replicationResult = client.sendRequest(request);
        if (replicationResult.isError()) {
            throw new RestoException(replicationResult.getErrorText());
        }
        LOG.info("JMS: iikoCard5Settings request finished successfully");
        return replicationResult.getResponseBody();
    }

    /**
     * Overwrites each listed field of the department settings with the fetched value, including
     * whenSettingsUpdated. Any field not set here keeps its current value.
     */
    private void updateSettingsInDepartment(
            @NotNull IikoCard51DepartmentSettings existing,
            @NotNull OrganizationSettingsResponse incoming
    ) {
        existing.setFindFaceAuthorizationToken(incoming.getFindFaceAuthorizationToken());
        existing.setFindFaceEnabled(incoming.isFindFaceAuthorizationEnabled());
        existing.setFindFaceFolder(incoming.getFindFaceOrganizationFolder());
        existing.setFindFaceIdentificationThreshold(incoming.getFindFaceIdentificationThreshold());
        existing.setRequireGuestVerification(incoming.isRequireGuestVerification());
        existing.setRequireCreateGuestVerification(incoming.isRequireCreateGuestVerification());
        existing.setDenyAuthorizationOnVerificationFail(incoming.isDenyAuthorizationOnVerificationFail());
        existing.setWhenSettingsUpdated(incoming.getWhenSettingsUpdated());
    }

}
