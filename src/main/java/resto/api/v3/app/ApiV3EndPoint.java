/*
 * Serves one XML POST endpoint, v3/{service}.{method}, which looks up a registered service and
 * method and hands the call to RestApiCaller. Before the lookup, the request headers decide which
 * protocol change ids the client knows. Without a protocol version header the result is null. With
 * one, the set for that version is extended by any extra ids listed in a header and checked
 * against the server's set. A non-null set is passed on only when the client lacks some change id
 * the server has. For such a set, getUnsupportedClasses gathers the classes that the replication
 * adapters for the missing ids add.
 */
package resto.api.v3.app;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toSet;
import static resto.ClientTypes.isFront;
import static resto.Err.API_SERVER_TOO_OLD;
import static resto.utils.Exceptions.illegalArgument;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.Version;
import resto.api.RestoModuleId;
import resto.api.v3.protocol.ChangeIdService;
import resto.api.v3.protocol.ChangeSetException;
import resto.api.v3.protocol.RestApiCaller;
import resto.core.RestoServiceLocator;
import resto.licensing.ModuleId;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.replication.DataReplicator;
import resto.rpc.FrontVersionChecker;
import resto.rpc.RPCHeaders;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServicesRegistry;
import resto.rpc.VersionChecker;

@Path("v3")
@Produces(MediaType.APPLICATION_XML)
@Consumes(MediaType.APPLICATION_XML)
@RestoModuleId(ModuleId.REST_API_V3)
public class ApiV3EndPoint {

    @POST
    @Path("/{service}.{method}")
    public Response doPost(
        @PathParam("service") String service,
        @PathParam("method") String method,
        @Context HttpHeaders headers,
        InputStream request
    ) throws Exception
    {
        // Every lookup and header check happens while the caller is built, so a bad path or bad
        // headers fails before anything is invoked.
        RestApiCaller apiCaller = createApiCaller(service, method, headers, request);
        return apiCaller.invoke();
    }

    @NotNull
    private static RestApiCaller createApiCaller(
        @NotNull String serviceClass,
        @NotNull String methodName,
        @NotNull HttpHeaders headers,
        @NotNull InputStream inputStream
    ) {
        // This relies on the activity manager holding a request info for the current call;
        // otherwise requireNonNull throws with the service and method in its message.
        RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
        requireNonNull(requestInfo, format("REST API call v3/%s/%s has no request info", serviceClass, methodName));
        // The change set is worked out before the service lookup, so a protocol error is reported
        // even when the service name is unknown.
        Set<String> clientChangeSet = getClientChangeIds(headers, requestInfo);
        Set<String> unsupportedClasses = getUnsupportedClasses(clientChangeSet);
        // An unknown service or method name ends in an illegal-argument exception that names it.
        ServiceCaller<?> caller = ServicesRegistry.INSTANCE.getServiceCallerByServiceClass(serviceClass);
        if (caller == null) {
            throw illegalArgument("Undefined service class: %s", serviceClass);
        }
        ServiceMethodCaller methodCaller = caller.getMethodCaller(methodName);
        if (methodCaller == null) {
            throw illegalArgument("Undefined service method: %s.%s", serviceClass, methodName);
        }
        return new RestApiCaller(caller, methodCaller, inputStream, headers, clientChangeSet, unsupportedClasses, requestInfo);
    }

    /**
     * Gets the changes ids the client supports or null if outdated data model should not be taken to account
     */
    @Nullable
    private static Set<String> getClientChangeIds(@NotNull HttpHeaders headers, @NotNull RequestInfo requestInfo) {
        String protocolVersionHeader = headers.getHeaderString(RPCHeaders.PROTOCOL_VERSION.getName());

        // Without a protocol version header, a front client is still checked through
        // VersionChecker. It uses the BACK_VERSION and EDITION headers together with its client
        // type, and the method returns null whatever the client type.
        if (protocolVersionHeader == null) {
            // Without a protocol version header only the front version is checked
            if (isFront(requestInfo.getClientType())) {
                String frontVersion = headers.getHeaderString(RPCHeaders.BACK_VERSION.getName());
                String frontEdition = headers.getHeaderString(RPCHeaders.EDITION.getName());
                VersionChecker.check(frontVersion, frontEdition, requestInfo.getClientType());
            }
            return null;
        }
        // With a protocol version header, a front client's version is compared with the server's
        // only when its BACK_VERSION header is present.
        if (isFront(requestInfo.getClientType())) {
            String frontVersion = headers.getHeaderString(RPCHeaders.BACK_VERSION.getName());
            if (frontVersion != null) {
                FrontVersionChecker.checkVersions(Version.getCurrentVersion(), frontVersion);
            }
        }

        // A protocol version with no known change set is reported as API_SERVER_TOO_OLD.
        Set<String> clientChangeSet = ChangeIdService.getChangeSetForVersion(protocolVersionHeader);
        if (clientChangeSet == null) {
            throw ChangeSetException.of(Err.API_SERVER_TOO_OLD, "Unknown protocol version: %s", protocolVersionHeader);
        } else {
            // The set is copied into a TreeSet so that adding the client's extra ids never alters
            // the set returned by ChangeIdService.
            clientChangeSet = new TreeSet<>(clientChangeSet);
            String clientChangesHeader = headers.getHeaderString(RPCHeaders.PROTOCOL_CHANGES.getName());
            if (!StringUtils.isBlank(clientChangesHeader)) {
                // The extra ids are comma-separated and each one is trimmed, so a header of "X, Y"
                // adds "X" and "Y".
                String[] additionalProtocolChanges = clientChangesHeader.split(",");
                for (String additionalProtocolChange : additionalProtocolChanges) {
                    String trimAdditionalChange = additionalProtocolChange.trim();
                    clientChangeSet.add(trimAdditionalChange);
                }
            }

            // Validation runs after the extra ids are merged, so an extra id the server does not
            // know also fails the request.
            validateChangeSet(clientChangeSet);
            // A client that knows every server change id gets null, the same as a client that sent
            // no protocol version.
            if (isClientDataModelOutdated(clientChangeSet)) {
                return clientChangeSet; // Outdated client lacks some change id known to the server
            }
        }

        return null;
    }

    private static void validateChangeSet(@NotNull Set<String> clientChangeSet) {
        if (!clientChangeSet.contains("ApiV3")) {
            // "ApiV3" must be among the client's ids whatever protocol version was sent.
            throw ChangeSetException.of(API_SERVER_TOO_OLD, "Client protocol changes must contain '%s' changeId to use ApiV3", "ApiV3");
        }

        Set<String> serverChangeSet = ChangeIdService.getServerChangeSet();
        // The TreeSet keeps the unknown ids sorted, so the error message lists them in a stable
        // order, one per line.
        Set<String> unknownChangeIds = clientChangeSet.stream()
            .filter(changeId -> !serverChangeSet.contains(changeId))
            .collect(toCollection(TreeSet::new));

        if (!unknownChangeIds.isEmpty()) {
            throw ChangeSetException.of(
                API_SERVER_TOO_OLD,
                "Client protocol version is too high, this server does not support following changes:\n%s",
                String.join("\n", unknownChangeIds)
            );
        }
    }

    /**
     * For example, with server ids {A, B, C} and client ids {A, B}, the leftover is {C}, so the
     * client counts as outdated.
     */
    private static boolean isClientDataModelOutdated(@NotNull Set<String> clientChangeSet) {
        // The server set is copied into a HashSet before removeAll, so the set held by
        // ChangeIdService is left unchanged.
        Set<String> changesUnknownToClient = new HashSet<>(ChangeIdService.getServerChangeSet());
        changesUnknownToClient.removeAll(clientChangeSet);
        return !changesUnknownToClient.isEmpty();
    }

    @NotNull
    private static Set<String> getUnsupportedClasses(@Nullable Set<String> clientChangeSet) {
        // A null set means the client is not treated as outdated, so no classes are hidden and the
        // replicator is never looked up.
        if (clientChangeSet == null) {
            return Collections.emptySet();
        }

        DataReplicator dataReplicator = RestoServiceLocator.get(DataReplicator.class);
        // These are the replication adapters' change ids that the client lacks. The classes those
        // adapters add are merged into one set without duplicates.
        Set<String> unknownChangeIds = new HashSet<>(dataReplicator.getCurrentModelAdaptersChangeIds());
        unknownChangeIds.removeAll(clientChangeSet);
        return dataReplicator
            .getReplicationModelAdapter()
            .getAdaptersByChangeIds(unknownChangeIds)
            .stream()
            .flatMap(modelChangeAdapter -> modelChangeAdapter.getAddedClasses().stream())
            .collect(toSet());
    }
}
