/*
 * Key manager over several X.509 key managers (the default one, then the Tomcat keystore's): each
 * question goes to them in order and the first answer wins; aliases are gathered from all of them.
 */
package resto.security.ssl;

import com.google.common.collect.ImmutableList;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeX509KeyManager implements X509KeyManager {

    private final List<X509KeyManager> keyManagers;

    /**
     * Null entries (a keystore whose keys can't be used) are skipped.
     */
    public CompositeX509KeyManager(@NotNull List<X509KeyManager> keyManagers) {
        this.keyManagers = keyManagers.stream().filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return allAliases(keyManager -> keyManager.getClientAliases(keyType, issuers));
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return first(keyManager -> keyManager.chooseClientAlias(keyType, issuers, socket));
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return allAliases(keyManager -> keyManager.getServerAliases(keyType, issuers));
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return first(keyManager -> keyManager.chooseServerAlias(keyType, issuers, socket));
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return first(keyManager -> keyManager.getCertificateChain(alias));
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return first(keyManager -> keyManager.getPrivateKey(alias));
    }

    @Nullable
    private <T> T first(@NotNull Function<X509KeyManager, T> question) {
        for (X509KeyManager keyManager : keyManagers) {
            T answer = question.apply(keyManager);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    @Nullable
    private String[] allAliases(@NotNull Function<X509KeyManager, String[]> question) {
        List<String> aliases = new ArrayList<>();
        for (X509KeyManager keyManager : keyManagers) {
            String[] answer = question.apply(keyManager);
            if (answer != null) {
                aliases.addAll(List.of(answer));
            }
        }
        // X509KeyManager answers null, not an empty array, when there is no alias.
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }
}
