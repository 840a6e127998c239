/*
 * Registers connection groups with a remote franchise server and exposes remote operations to list
 * and send ping messages. Registration has three steps. A transaction assigns or reuses the
 * group's connection id and stores the group as unregistered, then the change is flushed. Next, a
 * JSON POST is sent to the server's register endpoint. Only if the server accepts it does a second
 * transaction mark the group registered, save it, create a replication listener and, when the
 * membership changed, send dictionaries. Delete and restore go through the same registration path
 * with a copy of the stored group, and a replicating RMS instance is refused every operation
 * except deletion.
 */
package resto.franchise;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.Result;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.franchise.dto.ConnectionGroupDto;
import resto.franchise.dto.PingMessageDto;
import resto.index.DateIntervalCriteria;
import resto.licensing.LicenseService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "franchise")
public class FranchiseService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Concatenated directly onto the configured server URL, so that URL must not already end with
     * a slash.
     */
    private static final String REGISTER_PATH = "/api/connection/register";

    /**
     * The internal method opens its own transactions before and after the network call, so this
     * operation runs outside one.
     */
    @NotTransacted
    @Op(dontSendEntityUpdates = false)
    public static ConnectionGroup createOrUpdateConnectionGroup(@Arg("connectionGroup") ByValue<ConnectionGroup> connectionGroupValue) {
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            throw new DisplayableException(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.Replicating_rms_cant_be_connected_to_franchise,
                            BrandInfo.FZ_MODULE,
                            BrandInfo.SERVER_INSTANCE,
                            BrandInfo.CHAIN_APP_WIN
                    )
            );
        }
        return createOrUpdateConnectionGroupInternal(connectionGroupValue);
    }

    /**
     * Both public entry points end here. The remote registration must succeed before anything is
     * marked registered locally.
     */
    private static ConnectionGroup createOrUpdateConnectionGroupInternal(ByValue<ConnectionGroup> connectionGroupValue) {
        String iikoFranchiseRegisterUrl = RestoServiceLocator.get(RestoProperties.class).getFranchiseServerUrl()
                + REGISTER_PATH;
        final ConnectionGroup connectionGroup = connectionGroupValue.value();
        LOG.info(String.format("Attempting to register %s in [%s]...", connectionGroup, iikoFranchiseRegisterUrl));

        // A new group gets a random connection id and is saved unregistered. An existing group
        // keeps its stored connection id, so re-registering sends the server the same id.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            ConnectionGroup existingGroup = RestoServiceLocator.get(EntityManager.class).get(ConnectionGroup.class, connectionGroup.getId());
            if (existingGroup == null) {
                connectionGroup.setConnectionId(Guid.fromUUID(UUID.randomUUID()));
                connectionGroup.setRegistered(false);
                EntityUtil.saveEntity(connectionGroupValue);
            } else {
                connectionGroup.setConnectionId(existingGroup.getConnectionId());
            }
        });

        // Forces the first transaction's changes out before the remote call, which can throw and
        // skip the second transaction.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        // A new client is built on every call with the shared SSLContext. Jackson handles the JSON
        // and PAYLOAD_ANY logging records request and response bodies.
        Client client = ClientBuilder.newBuilder()
                .sslContext(RestoServiceLocator.get(SSLContext.class))
                .build();
        client.register(JacksonFeature.class);
        LoggingFeature loggingFeature = new LoggingFeature(
                Logger.getLogger(FranchiseService.class.getName()),
                LoggingFeature.Verbosity.PAYLOAD_ANY
        );
        client.register(loggingFeature);
        WebTarget target;
        try {
            // A malformed server URL surfaces as an unchecked exception before any request is
            // sent.
            target = client.target(new URI(iikoFranchiseRegisterUrl));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // The license id is sent as null when no license id is present. The deleted flag tells the
        // server whether this is a removal.
        Response response = target.request()
                .post(Entity.json(
                        new ConnectionGroupDto(
                                connectionGroup.getName(),
                                connectionGroup.getConnectionId().toString(),
                                connectionGroup.getDepartments(),
                                LicenseService.getProductId(),
                                LicenseService.getLicenseId() == null ? null : LicenseService.getLicenseId().toString(),
                                connectionGroup.isDeleted()
                        )
                ));
        // A non-200 status, an empty body or an error Result is logged with status and headers and
        // then rethrown. The group then stays stored with registered=false.
        try {
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw RestoException.format("Bad server response: %d %s", response.getStatus(), response.getStatusInfo().getReasonPhrase());
            }
            Result responseEntity = response.readEntity(Result.class);
            if (responseEntity == null) {
                throw RestoException.format("Empty response from server");
            }
            if (responseEntity.isError()) {
                // Shows the server's own result text to the user.
                throw new DisplayableException(responseEntity.getResult());
            }
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Request [%s] failed: bad response from server: %d %s%n%s",
                    iikoFranchiseRegisterUrl,
                    response.getStatus(),
                    response.getStatusInfo(),
                    response.getStringHeaders());
            throw e;
        }

        // Carries the saved entity out of the lambda, which cannot assign a local variable.
        AtomicReference<ConnectionGroup> result = new AtomicReference<>();
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            ConnectionGroup existingGroup = RestoServiceLocator.get(EntityManager.class).get(ConnectionGroup.class, connectionGroup.getId());
            // Dictionaries are resent only for a new group, one not yet registered, or one whose
            // department set differs from the stored one.
            boolean changed = existingGroup == null
                    || !existingGroup.isRegistered()
                    || !existingGroup.getDepartments().equals(connectionGroup.getDepartments());
            connectionGroup.setRegistered(true);

            // The listener is created on every successful registration, whether or not anything
            // changed.
            result.set(EntityUtil.saveOrUpdateEntity(connectionGroupValue));
            RestoServiceLocator.get(FranchiseReplicationManager.class).createListener(connectionGroup);

            if (changed) {
                FranchiseJmsMessaging.serializeAndSendDictionaries(result.get());
            }
        });
        LOG.info(String.format("Registration of %s in [%s] succeeded", connectionGroup, iikoFranchiseRegisterUrl));

        return result.get();
    }

    @NotTransacted
    @Op(dontSendEntityUpdates = false)
    public static void deleteOrRestoreConnectionGroup(@Arg("connectionGroupId") Guid connectionGroupId, @Arg("delete") boolean delete) {
        // Deleting is allowed even on a replicating RMS, so groups can still be removed there;
        // restoring is not.
        if (ServerInstance.getCurrent().isReplicatingRMS() && !delete) {
            throw new DisplayableException(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.Replicating_rms_cant_be_connected_to_franchise,
                            BrandInfo.FZ_MODULE,
                            BrandInfo.SERVER_INSTANCE,
                            BrandInfo.CHAIN_APP_WIN
                    )
            );
        }
        // The deleted flag is set inside the transaction, and a deep clone is handed to
        // registration so the later saves work on a copy, not the managed instance.
        ConnectionGroup connectionGroup = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            ConnectionGroup existing = RestoServiceLocator.get(EntityManager.class).getStrict(ConnectionGroup.class, connectionGroupId);
            existing.setDeleted(delete);
            return XMLConverter.INSTANCE.deepClone(existing, false);
        });
        if (connectionGroup != null) {
            createOrUpdateConnectionGroupInternal(new ByValue<>(connectionGroup));
        }
    }

    @SuppressWarnings("unused")
    @Op
    public static List<PingMessageRecord> getPingMessages(@Arg("dateFrom") @Nullable Date dateFrom,
                                                          @Arg("dateTo") @Nullable Date dateTo) {
        Collection<PingMessageDto> messages = FranchisePingMessageProcessor.getPingMessages();
        // convert nullable dates to non-nullable
        dateFrom = dateFrom == null ? DateUtils.MIN_DATE : DateUtils.toStartOfTheDay(dateFrom);
        dateTo = dateTo == null ? DateUtils.MAX_DATE : DateUtils.toStartOfTheNextDay(dateTo);
        DateIntervalCriteria interval = new DateIntervalCriteria(dateFrom, dateTo);
        // Keyed by connection id because ping messages refer to connections, not entity ids.
        // Collectors.toMap throws IllegalStateException if two groups share a connection id.
        Map<Guid, ConnectionGroup> connectionGroups = RestoServiceLocator.get(EntityManager.class).getAll(ConnectionGroup.class)
                .stream().collect(Collectors.toMap(
                        ConnectionGroup::getConnectionId,
                        value -> value
                ));

        // A source or target id that matches no local group becomes null in the record rather than
        // failing.
        return messages.stream()
                .filter(msg -> interval.contains(msg.getDateTime()))
                .map(msg -> new PingMessageRecord(
                                Guid.fromUUID(msg.getId()),
                                msg.getParentId() == null ? null : Guid.fromUUID(msg.getParentId()),
                                msg.getDateTime(),
                                msg.getMessageType(),
                                msg.getMessageText(),
                                msg.getSourceConnectionId() == null ? null : connectionGroups.get(Guid.fromUUID(msg.getSourceConnectionId())),
                                msg.getTargetConnectionId() == null ? null : connectionGroups.get(Guid.fromUUID(msg.getTargetConnectionId()))
                        )
                ).collect(Collectors.toList());
    }

    @Op
    public static void ping(@Arg("sourceConnectionGroupId") @NotNull final Guid sourceConnectionGroupId) {
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            throw new DisplayableException(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.Replicating_rms_cant_be_connected_to_franchise,
                            BrandInfo.FZ_MODULE,
                            BrandInfo.SERVER_INSTANCE,
                            BrandInfo.CHAIN_APP_WIN
                    )
            );
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The caller passes the group's entity id, but the ping is sent under its connection id.
        final Guid sourceConnectionId = em.get(ConnectionGroup.class, sourceConnectionGroupId).getConnectionId();
        FranchisePingMessageProcessor.sendPing(sourceConnectionId);
    }
}
