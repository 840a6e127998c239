/*
 * Turns an incoming HTTP request into a terminal session. TerminalMetaData reads the terminal id
 * header, the client address and the auth headers, and can resolve a host name for unknown
 * anonymous clients. buildFromRequest then finds or creates the Terminal according to the client
 * type. It wraps the Terminal in a TerminalSessionImpl that carries the request locale, client
 * type and version. Anonymous terminals are created inside an EntityManager transaction.
 */
package resto.caller;

import java.net.InetAddress;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.devices.Terminal;
import resto.permissions.TerminalNotRegisteredException;
import resto.rpc.RPCHeaders;
import resto.utils.log4j.RestoLogger;

public class RestoSessionAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final Pattern PATTERN = Pattern.compile("[\\d\\.]+");

    /**
     * Terminal meta data defined from Http Request
     */
    public static class TerminalMetaData {

        /**
         * Holds the terminal id header, or the host address when that header is absent, which then
         * serves as the anonymous terminal id.
         */
        private final @NotNull String launcherId;
        private final @NotNull String hostAddress;
        private final @Nullable String forwardedAddress;
        private final @NotNull String hostName;
        private final @NotNull String friendlyName;

        private TerminalMetaData(@NotNull String launcherId,
                                 @NotNull String hostAddress,
                                 @Nullable String forwardedAddress,
                                 @NotNull String hostName,
                                 @NotNull String friendlyName) {

            this.launcherId = launcherId;
            this.hostAddress = hostAddress;
            this.forwardedAddress = forwardedAddress;
            this.hostName = hostName;
            this.friendlyName = friendlyName;
        }

        /*
         *  Restores deleted terminal by launcher id from database
         */
        public static @NotNull TerminalMetaData getTerminalMetaDataWithRestoring(@NotNull HttpServletRequest request) {
            return getInstance(request, Terminal::getByLauncherIdAndRestoreIfDeleted);
        }

        /*
         *   Doesn't restore deleted terminal
         */
        public static @NotNull TerminalMetaData getTerminalMetaDataWithoutRestoring(@NotNull HttpServletRequest request) {
            return getInstance(request, Terminal::getByLauncherIdNullable);
        }

        /**
         * Defines Terminal Meta Data from Http request
         *
         * @param request                   http request
         * @param getByLauncherIdFunction   function which returns terminal by launcher id (with or without restoring deleted)
         * @return                          terminal meta data
         */
        private static @NotNull TerminalMetaData getInstance(@NotNull HttpServletRequest request, @NotNull Function<String, Terminal> getByLauncherIdFunction) {

            final String launcherId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());
            String hostAddress;
            String forwardedAddress;
            String forwardedFor = request.getHeader("X-Forwarded-For");
            // The forwarded header is used only when the properties enable it; otherwise a proxied
            // request is identified by the proxy's own address.
            if (forwardedFor != null && RestoServiceLocator.get(RestoProperties.class).isGetAnonymousTerminalsByXForwardedFor()) {
                hostAddress = forwardedFor.split(",")[0];
                forwardedAddress = request.getRemoteAddr();
                LOG.info.format("Request is forwarded for %s to %s", hostAddress, forwardedAddress);
            } else {
                hostAddress = request.getRemoteAddr();
                forwardedAddress = null;
            }

            // The host name defaults to the address and is replaced only by the reverse lookup
            // below.
            String hostName = hostAddress;
            String terminalId = launcherId;

            if (launcherId == null) {

                // Search for anonymous terminal
                terminalId = hostAddress;

                // A reverse DNS lookup happens only for an address with no known terminal. The
                // lookup function is the caller's choice, so this check may also restore a deleted
                // terminal.
                if (getByLauncherIdFunction.apply(terminalId) == null) {
                    try {
                        if (LOG.isTraceEnabled()) LOG.trace("Getting host name by address: " + hostAddress);
                        final InetAddress inetAddress = InetAddress.getByName(hostAddress);
                        hostName = inetAddress.getHostName();

                        if (!PATTERN.matcher(hostName).matches()) {
                            hostName += " (" + inetAddress.getHostAddress() + ")";
                        }
                        if (LOG.isTraceEnabled()) LOG.trace("Host name: " + hostName);

                    } catch (Exception e) {
                        // A failed lookup is only logged, and the host name stays equal to the
                        // host address.
                        LOG.warn.format(e, "Cannot read host name from host address '%s'", hostAddress);
                    }
                }
            }

            // Missing headers are concatenated as the text "null", so a request with neither
            // header yields "null:null".
            final String friendlyName =
                    request.getHeader(RPCHeaders.AUTH_TYPE.getName()) + ":" + request.getHeader(RPCHeaders.LOGIN.getName());

            return new TerminalMetaData(terminalId, hostAddress, forwardedAddress, hostName, friendlyName);
        }

        public @NotNull String getLauncherId() {
            return launcherId;
        }

        public @NotNull String getHostAddress() {
            return hostAddress;
        }

        public @Nullable String getForwardedAddress() {
            return forwardedAddress;
        }

        public @NotNull String getHostName() {
            return hostName;
        }

        public @NotNull String getFriendlyName() {
            return friendlyName;
        }
    }

    /**
     * Builds session object by request
     *
     * @param req                       http request
     * @param allowAnonymousTerminals   allow to create anonymous terminal
     * @return                          terminal session
     */
    public static TerminalSession buildFromRequest(HttpServletRequest req, boolean allowAnonymousTerminals) throws TerminalNotRegisteredException{

        // Uses the restoring lookup, so a request without a terminal id header may already restore
        // a deleted terminal found by its address.
        final TerminalMetaData terminalMetaData = TerminalMetaData.getTerminalMetaDataWithRestoring(req);

        final String launcherId = terminalMetaData.getLauncherId();
        final String hostAddress = terminalMetaData.getHostAddress();
        final String hostName = terminalMetaData.getHostName();

        Terminal term;

        final String clientType = req.getHeader(RPCHeaders.AUTH_TYPE.getName());
        final String clientVersion = req.getHeader(RPCHeaders.BACK_VERSION.getName());

        // These client types are never rejected here. If no terminal is found, one is created as
        // anonymous whatever allowAnonymousTerminals says.
        if (ClientTypes.isBack(clientType) || ClientTypes.isServer(clientType) || ClientTypes.isIntegration(clientType) || ClientTypes.isUpdater(clientType)) {

            // These copies are never reassigned, which lets the transaction lambda below capture
            // them.
            String terminalId = launcherId;
            String terminalAddress = hostAddress;
            String terminalName = terminalMetaData.getFriendlyName();

            // Lookup by friendly name uses the "authType:login" text from the metadata instead of
            // the launcher id.
            if (RestoServiceLocator.get(RestoProperties.class).isGetAnonymousTerminalsByName()) {
                LOG.trace.format("Retrieving anonymous terminal by terminal name for %s", clientType);
                term = Terminal.getByFriendlyName(terminalName);
            } else {
                term = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
            }

            if (term == null) {
                LOG.trace.format("no terminal for %s found. creating anonymous", clientType);
                term = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
                    return Terminal.createAnonymous(terminalId, terminalName, terminalAddress);
                });
            }
        } else {
            if (LOG.isTraceEnabled()) LOG.trace("trying to get terminal for client: " + launcherId);

            // For every other client type, getTerminal decides on anonymous access through the
            // flag. A null result is reported as an unregistered terminal.
            term = Terminal.getTerminal(launcherId, hostName, allowAnonymousTerminals);
            if (term == null) {
                throw new TerminalNotRegisteredException("Terminal is not registered and anonymous access is not allowed on this server");
            }
        }

        // The constructor clears the deleted flag on the terminal it receives.
        final TerminalSessionImpl terminalSession = new TerminalSessionImpl(term);
        terminalSession.setLocale(req.getLocale());
        terminalSession.setClientType(clientType);
        terminalSession.setClientVersion(clientVersion);
        return terminalSession;
    }
}
