/*
 * Registers launchers and terminals. process parses the posted XML into a LauncherRequest and
 * hands it to registerTerminal, which follows one of three paths: connection code, an already
 * registered terminal without credentials, or login and password hash. The result comes back as an
 * XML result element holding "ok" or "error". A token Guid returned by registerTerminal goes into
 * the terminal token header. AuthException subclasses become 401 with a reason code header,
 * security exceptions become 403, and anything else becomes 500. The public static helpers create
 * Terminal and Agent entities inside EntityManager transactions.
 */
package resto.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xmlpull.mxp1_serializer.MXSerializer;
import org.xmlpull.v1.XmlSerializer;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.devices.agent.Agent;
import resto.event.FrontEvents;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.AuthException;
import resto.permissions.LoginPasswordAuthorizer;
import resto.permissions.NoSuchUserException;
import resto.permissions.NotEmployeeException;
import resto.permissions.Permission;
import resto.permissions.RestoSecurityException;
import resto.permissions.TerminalLockedException;
import resto.permissions.TerminalNotRegisteredException;
import resto.permissions.TerminalTokenInvalidException;
import resto.permissions.WrongPasswordException;
import resto.rpc.RPCHeaders;
import resto.security.passwords.DefaultPasswords;
import resto.utils.Pair;
import resto.utils.io.StringPrintWriter;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Сервлет для регистрации лаунчера на сервере, а также терминалов, например во время доставки.
 */

public class LauncherServlet extends RestoServlet {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Request body shape filled by XMLConverter from the posted XML. Any field is null when
     * absent, and registerTerminal relies on those nulls to choose its path.
     */
    public static class LauncherRequest {
        String launcherUuid;
        String token; //token for selected terminal
        Boolean tokenAuthenticationSupported; //may be missing from the request
        String passwordHash;
        String loginName;
        String userName;
        String launcherName;
        String agentId;
        String connectionCode;

        /**
         * A missing flag counts as false, so on the no-credentials and login paths such a request
         * gets no token issued.
         */
        private boolean isTokenAuthenticationSupported() {
            return tokenAuthenticationSupported != null && tokenAuthenticationSupported;
        }

    }

    @Override
    protected boolean shouldRefuseWhileStarting(final HttpServletRequest request) {
        // Returning true makes launcher requests be refused while the server is still starting,
        // through the RestoServlet hook.
        return true;
    }

    @Override
    protected void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try {
            // When present, the correlation id is put into the logging MDC so this request's log
            // lines can be tied to the caller's.
            String correlationId = request.getHeader(RPCHeaders.CORRELATION_ID.getName());
            if (correlationId != null) {
                MdcUtils.putRequestToken(correlationId, false);
            }
            final InputStream in = request.getInputStream();
            // Parsing happens outside the inner try, so a malformed body skips the XML answer and
            // lands in the outer catch as a 500.
            final LauncherRequest launcherRequest = XMLConverter.INSTANCE.fromInputSource(LauncherRequest.class, new InputSource(in));
            // Starts as "error" so that the XML written in finally reports failure unless
            // registration reaches the "ok" assignment.
            String result = "error";

            // Stays null unless an AuthException is mapped, so the reason header appears only with
            // a 401.
            LauncherServletAuthFailureReasonCode authFailureReasonCode = null;

            try {
                final Pair<Terminal, Guid> terminalWithToken = registerTerminal(request, launcherRequest);
                Guid tokenId = terminalWithToken.getSecond();

                result = "ok";

                // The second element is null when no new token was issued (for example, when the
                // launcher sent a token it already holds), and then the header is omitted.
                if (tokenId != null) {
                    response.setHeader(RPCHeaders.TERMINAL_TOKEN.getName(), tokenId.toString());
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Launcher: %s", launcherRequest.launcherUuid));
                }
            } catch (AuthException e) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                // May still be null for AuthException subclasses without a mapping; the 401 then
                // goes out without a reason header.
                authFailureReasonCode = getAuthFailureReasonCode(e);
                result = "error";
                LOG.warn.format(e, "An exception has occured while processing launcher servlet request");
            } catch (RestoSecurityException | SecurityException e) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                LOG.warn.format(e, "An exception has occured while processing launcher servlet request");
            } finally {
                // The XML is built in a string buffer first and copied to the response only after
                // the headers and content type are set.
                XmlSerializer xmlSerializer = new MXSerializer();
                StringPrintWriter w = new StringPrintWriter();
                try {
                    xmlSerializer.setOutput(w);
                    xmlSerializer.startDocument("UTF-8", null);
                    // Produces a single result element whose text is either ok or error.
                    xmlSerializer.startTag(null, "result").text(result).endTag(null, "result");
                    xmlSerializer.endDocument();
                } finally {
                    w.close();
                }

                response.setContentType("text/xml");
                response.setHeader("Cache-Control", "no-cache");

                if (authFailureReasonCode != null) {
                    // The enum constant's name, e.g. TERMINAL_LOCKED, becomes the header value.
                    response.setHeader(LauncherServletResponseHttpHeaders.AUTH_FAILURE_REASON_CODE.getName(), authFailureReasonCode.name());
                }

                // Must precede getWriter so that the writer encodes in UTF-8, matching the XML
                // declaration.
                response.setCharacterEncoding("UTF-8");
                final PrintWriter printWriter = response.getWriter();
                printWriter.write(w.toString());
            }

        } catch (Exception e) {
            LOG.error.format(e, "Catch exception in LauncherServlet.process");
            // The exception message is sent as the error text of the 500 response.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }

    }

    @Nullable
    private static LauncherServletAuthFailureReasonCode getAuthFailureReasonCode(AuthException authException) {
        if (authException instanceof TerminalNotRegisteredException) {
            return LauncherServletAuthFailureReasonCode.TERMINAL_NOT_REGISTERED;
        }
        if (authException instanceof TerminalLockedException) {
            return LauncherServletAuthFailureReasonCode.TERMINAL_LOCKED;
        }
        if (authException instanceof NoSuchUserException) {
            return LauncherServletAuthFailureReasonCode.LOGIN_OR_PASSWORD_INCORRECT;
        }
        if (authException instanceof NotEmployeeException) {
            return LauncherServletAuthFailureReasonCode.LOGIN_OR_PASSWORD_INCORRECT;
        }
        if (authException instanceof WrongPasswordException) {
            return LauncherServletAuthFailureReasonCode.LOGIN_OR_PASSWORD_INCORRECT;
        }
        if (authException instanceof TerminalTokenInvalidException) {
            return LauncherServletAuthFailureReasonCode.TERMINAL_TOKEN_INVALID;
        }
        return null;
    }

    @NotNull
    private static Pair<Terminal, Guid> registerTerminal(final HttpServletRequest request, final LauncherRequest launcherRequest) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Terminal t;
        if(launcherRequest.connectionCode != null) {
            // The terminal must already exist and be unlocked before the code itself is checked.
            t = validateTerminal(launcherRequest, em);

            // The code is turned into a Guid with Guid.named and checked as a token for this
            // launcher id. A mismatch is reported as not registered, so the client sees
            // TERMINAL_NOT_REGISTERED rather than TERMINAL_TOKEN_INVALID.
            if(launcherRequest.connectionCode != null && !TerminalTokenManager.INSTANCE.isValidToken(launcherRequest.launcherUuid, Guid.named(launcherRequest.connectionCode))) {
                LOG.warn("Invalid connection code: " + launcherRequest.connectionCode);
                throw TerminalNotRegisteredException.fromLauncherId(launcherRequest.launcherUuid);
            }

            // Issues a fresh token with no user, passing the remote address. This path issues a
            // token regardless of tokenAuthenticationSupported.
            Pair<Terminal, Guid> terminalWithToken = new Pair<>(t, TerminalTokenManager.INSTANCE.issueToken(t, null, request.getRemoteAddr()));

            // The registration event is fired in its own transaction after the token is issued.
            em.runTransacted(() -> FrontEvents.fireTerminalRegisteredByCode(t, request.getRemoteAddr()));

            return terminalWithToken;
        }
        if (launcherRequest.loginName == null && launcherRequest.passwordHash == null) {
            //No credentials: the terminal must already be registered
            t = validateTerminal(launcherRequest, em);

            // With no token sent, the request is refused once any token exists for this terminal,
            // so a terminal holding a token cannot fall back to tokenless access.
            if (StringUtils.isEmpty(launcherRequest.token)) {
                if (TerminalTokenManager.INSTANCE.isTokenIssued(t)) {
                    throw new TerminalTokenInvalidException(String.format("Token id must have been specified, because a token had already been issued for terminal %s", t));
                }

                Pair<Terminal, Guid> terminalWithToken = new Pair<>(t, launcherRequest.isTokenAuthenticationSupported() ? TerminalTokenManager.INSTANCE.issueToken(t, null, request.getRemoteAddr()) : null);

                return terminalWithToken;
            } else {
                // If the terminal has no token yet, the sent value is stored as its token. Once
                // one exists, the sent value must pass isValidToken for this launcher id.
                Guid tokenId = Guid.parseUUID(launcherRequest.token);
                if (!TerminalTokenManager.INSTANCE.isTokenIssued(t)) {
                    TerminalTokenManager.INSTANCE.storeToken(t, tokenId, null, request.getRemoteAddr());
                } else if (!TerminalTokenManager.INSTANCE.isValidToken(launcherRequest.launcherUuid, tokenId)) {
                    throw TerminalTokenInvalidException.create(launcherRequest.launcherUuid, tokenId);
                }

                // Nothing new was issued, so no token header is set.
                return new Pair<>(t, null);
            }
        } else {
            // Login path: builds a terminal description from the host name, the host address and
            // the user name.
            final String hostAddress = request.getRemoteAddr();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Getting host name by address: " + hostAddress);
            }

            StringBuilder terminalDescription = new StringBuilder();
            try {
                // For an IP literal, getByName does no lookup. getHostName then does a reverse
                // lookup, which may yield the same IP text.
                final InetAddress address = InetAddress.getByName(hostAddress);
                terminalDescription.append(address.getHostName());

                if (!address.getHostName().matches("[\\d\\.]+")) {
                    terminalDescription.append(" (").append(address.getHostAddress()).append(')');
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Host name: " + terminalDescription);
                }
            } catch (Exception e) {
                // A lookup failure is only logged; the description stays partial, possibly empty,
                // and registration continues.
                LOG.warn.format(e, "Cannot read network address by %s from request", hostAddress);
            }

            if (launcherRequest.userName != null && !launcherRequest.userName.isEmpty()) {
                terminalDescription.append(' ').append(launcherRequest.userName);
            }

            // Authorization and terminal lookup or creation share one transaction. An
            // AuthException or security exception thrown inside propagates to process.
            final Pair<Terminal, User> pair =
                    em.callTransacted(() -> getOrCreateTerminal(launcherRequest.launcherUuid, launcherRequest.launcherName, terminalDescription.toString(), launcherRequest.loginName, launcherRequest.passwordHash, launcherRequest.agentId));
            t = pair.getFirstStrict();

            // An existing locked terminal is rejected here even when the credentials were valid.
            if (!t.isAllowedAccess()) {
                throw new TerminalLockedException(t);
            }

            em.runTransacted(() -> FrontEvents.fireTerminalRegistered(t, pair.getSecond(), launcherRequest.loginName, request.getRemoteAddr()));

            // Unlike the other paths, the token is issued with the authenticated user.
            Pair<Terminal, Guid> terminalWithToken = new Pair<>(t, launcherRequest.isTokenAuthenticationSupported() ? TerminalTokenManager.INSTANCE.issueToken(t, pair.getSecond(), request.getRemoteAddr()) : null);

            return terminalWithToken;
        }
    }

    /**
     * Transacted lookup by launcher id. A missing terminal raises TerminalNotRegisteredException,
     * and one without allowed access raises TerminalLockedException.
     */
    private static Terminal validateTerminal(LauncherRequest launcherRequest, EntityManager em) {
        Terminal t;
        t = em.callTransacted(() -> Terminal.getByLauncherIdAndRestoreIfDeleted(launcherRequest.launcherUuid));
        if (t == null) {
            throw TerminalNotRegisteredException.fromLauncherId(launcherRequest.launcherUuid);
        }
        if (!t.isAllowedAccess()) {
            throw new TerminalLockedException(t);
        }
        return t;
    }

    @NotNull
    public static Pair<Terminal, User> getOrCreateTerminal(final String terminalId, final String terminalName, final String terminalDescription, final String registerLogin, final String registerPasswordHash, final String agentId) {
        LOG.debug.format("Trying to acquire user with login: %s", registerLogin);

        final String legacyDeliveryUserPasswordHash = DefaultPasswords.DELIVERY.getSha1Hash();
        final AuthData data;
        // The special branch needs both the delivery system login and the default delivery SHA-1
        // hash. The delivery login with any other hash goes through the normal authorize call.
        if (PredefinedGuids.USER_DELIVERY.getSystemName().equals(registerLogin) && legacyDeliveryUserPasswordHash.equals(registerPasswordHash)) {
            //Delivery user with the legacy default password is checked by login only
            LoginPasswordAuthorizer authorizer = new LoginPasswordAuthorizer(registerLogin, registerPasswordHash);
            User deliveryUser = authorizer.checkUserWithLogin();
            data = new AuthData(deliveryUser, null);

        } else {
            data = new LoginPasswordAuthorizer(registerLogin, registerPasswordHash).authorize();
        }

        // Applies to both branches, including the delivery user.
        if (!data.getUser().hasPermission(Permission.CAN_AUTH_TERMINALS)) {
            throw new RestoSecurityException(RestoServerErrors.DoNotHavePermissionToPerformOperation);
        }

        Terminal t = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (t == null) {
            // A new terminal gets a fresh Guid plus the launcher id, description and name. The
            // agent id is set only when one was sent, and is parsed as a UUID.
            t = new Terminal(Guid.next(), terminalId, terminalDescription, true, false, terminalName);

            if (agentId != null) {
                t.setAgentId(Guid.parseUUID(agentId));
            }
        } else {
            // An existing terminal is only marked non-anonymous; its name and description stay as
            // they were.
            t.setAnonymous(false);
        }

        return Pair.create(t, data.getUser());
    }

    /**
     * In a single transaction, creates a terminal whose launcher id is the formatted terminalId,
     * links it to agentId, and saves a new Agent under that same id. Returns whether
     * callTransacted yielded the agent.
     */
    public static boolean createAgentAndTerminal(@NotNull Guid agentId, @NotNull String agentName, @NotNull Guid terminalId, @NotNull String terminalName, @NotNull String terminalDescription) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Agent agent =
                em.callTransacted(() -> {
                    Terminal t = new Terminal(Guid.next(), Guid.formatUUID(terminalId), terminalDescription, true, false, terminalName);
                    t.setAgentId(agentId);
                    Agent agentEntity = new Agent(agentId, agentName);
                    agentEntity.save();

                    return agentEntity;
                });

        return agent != null;
    }

    /**
     * Creates, within a transaction, a terminal for the formatted launcher id linked to the given
     * agent, and returns it.
     */
    public static Terminal createTerminalForDelivery(Guid launcherId, @NotNull Guid agentId, String terminalName, String terminalDescription) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Trying to create terminal with id: " + launcherId + " and name " + terminalName);
        }
        return em.callTransacted(() -> {
            Terminal t = new Terminal(Guid.next(), Guid.formatUUID(launcherId), terminalDescription, true, false, terminalName);
            t.setAgentId(agentId);
            return t;
        });
    }
}
