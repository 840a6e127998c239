/*
 * Stores one terminal's authentication token as a cached persistent entity. The entity holds a
 * BCrypt hash of a random 128-bit secret, a VALID, REVOKED or DELETED status, and created/modified
 * audit records. generateSecret makes the plain secret, which is hashed either on construction or
 * by updateSecretHash. matches checks a presented secret against the hash, and only while the
 * status is VALID. Every mutator wraps its field changes between updating() and update(), and
 * revoke, softDelete and updateSecretHash also record who changed the token and when.
 */
package resto.devices;

import com.google.common.base.MoreObjects;

import java.util.regex.Pattern;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.RandomUtils;

@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass(convert = false)
public final class TerminalToken extends CachedEntity {
    /**
     * BCrypt strength is a log2 cost, so 9 means 2^9 = 512 key-expansion rounds on every encode
     * and on every match that TerminalTokensDao's cache does not absorb.
     */
    private static final int NUMBER_OF_ROUNDS = 9;
    private static final PasswordEncoder PASSWORD_ENCODER =
            new BCryptPasswordEncoder(NUMBER_OF_ROUNDS, RandomUtils.NON_BLOCKING_SECURE_RANDOM);

    /**
     * Compiled once so convertToString does not rebuild the pattern on every hash or match.
     */
    private static final Pattern DASH_REGEX = Pattern.compile("-");

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String secretHash;

    @NotNull
    @Column(length = 32, nullable = false)
    @Type(type = "resto.devices.TerminalTokenStatusMapping")
    @org.jetbrains.annotations.NotNull
    private TerminalTokenStatus status;

    /**
     * The overrides give this embedding and createdInfo separate column names; both embed
     * OperationInfo, whose date and user columns would otherwise clash.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    private OperationInfo modifiedInfo;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "created")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    private final OperationInfo createdInfo;

    /**
     * Field access is declared on the class, so the persistence layer writes the fields directly;
     * the nulls here, including those in final fields, are only placeholders until loading.
     */
    @ConstructorWithoutArgs
    private TerminalToken() {
        terminal = null;
        secretHash = null;
        status = null;
        modifiedInfo = null;
        createdInfo = null;
    }

    /**
     * Gets a fresh id and starts VALID, and only the hash of the secret is kept. A null user falls
     * back to TerminalSessionImpl.getUserSafe() for createdInfo.
     */
    TerminalToken(@org.jetbrains.annotations.NotNull Terminal terminal, @org.jetbrains.annotations.NotNull Guid secret,
            @Nullable User user) {
        super(Guid.next());

        this.terminal = terminal;
        this.secretHash = hashSecret(secret);
        this.status = TerminalTokenStatus.VALID;
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), user == null ? TerminalSessionImpl.getUserSafe() : user);
    }

    public int getItemsCount() {
        return 0;
    }

    /**
     * modifiedInfo is set before secretHash because the replacement text reads its date and user.
     * Once the hash is overwritten, setting VALID again through setStatus would not make the old
     * secret match.
     */
    void revoke() {
        updating();

        this.status = TerminalTokenStatus.REVOKED;
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        this.secretHash = String.format("REVOKED ON %s BY %s",
                DateUtils.TIMESTAMP_FORMAT.format(modifiedInfo.getDate()),
                modifiedInfo.getUser());

        update();
    }

    /**
     * Keeps the hash, but DELETED excludes the token from both indexed views in TerminalTokensDao,
     * so tryGetToken and isTokenIssued stop seeing it.
     */
    void softDelete() {
        updating();

        this.status = TerminalTokenStatus.DELETED;
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());

        update();
    }

    /**
     * Rotates the secret and leaves the status alone. The new hash differs from any cached one, so
     * TerminalTokensDao drops its cache entry on the next validation.
     */
    void updateSecretHash(@org.jetbrains.annotations.NotNull Guid secret) {
        updating();

        this.secretHash = hashSecret(secret);
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());

        update();
    }

    public boolean isRevoked() {
        return status == TerminalTokenStatus.REVOKED;
    }

    public boolean isDeleted() {
        return status == TerminalTokenStatus.DELETED;
    }

    @SuppressWarnings({"ConstantConditions"})
    @org.jetbrains.annotations.NotNull
    static Guid generateSecret() {
        // 16 bytes give the 128 bits a Guid is built from.
        final byte[] bytes = new byte[16];
        RandomUtils.NON_BLOCKING_SECURE_RANDOM.nextBytes(bytes);
        final Guid result = Guid.fromByteArray(bytes);
        // wipe the random bytes once the secret has been built
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.MIN_VALUE;
        }

        return result;
    }

    @SuppressWarnings({"ConstantConditions"})
    static String hashSecret(@org.jetbrains.annotations.NotNull Guid secret) {
        // BCrypt draws a new salt on each call, so hashing one secret twice yields different
        // strings; compare hashes only through match, never with equals.
        return PASSWORD_ENCODER.encode(convertToString(secret));
    }

    @SuppressWarnings({"ConstantConditions"})
    boolean matches(@org.jetbrains.annotations.NotNull final Guid secret) {
        // Status is tested first, so a revoked or deleted token fails without paying for a BCrypt
        // check.
        return status == TerminalTokenStatus.VALID && match(secret, secretHash);
    }

    @SuppressWarnings({"ConstantConditions"})
    static boolean match(@org.jetbrains.annotations.NotNull final Guid secret,
            @org.jetbrains.annotations.NotNull final String secretHash) {
        // The salt and cost are read back out of secretHash, so hashes made with another strength
        // still verify.
        return PASSWORD_ENCODER.matches(convertToString(secret), secretHash);
    }

    @SuppressWarnings({"ConstantConditions"})
    @org.jetbrains.annotations.NotNull
    private static String convertToString(@org.jetbrains.annotations.NotNull final Guid secret) {
        // Every dash is removed, so "ab-cd" becomes "abcd"; hashing and matching must both go
        // through this same form.
        final String result = DASH_REGEX.matcher(secret.toString()).replaceAll("");

        return result;
    }

    @SuppressWarnings({"ConstantConditions"})
    @org.jetbrains.annotations.NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    @SuppressWarnings({"ConstantConditions"})
    @org.jetbrains.annotations.NotNull
    String getSecretHash() {
        return secretHash;
    }

    @SuppressWarnings({"ConstantConditions"})
    @org.jetbrains.annotations.NotNull
    TerminalTokenStatus getStatus() {
        return status;
    }

    /**
     * Unlike revoke and softDelete, this leaves modifiedInfo untouched.
     */
    void setStatus(@org.jetbrains.annotations.NotNull final TerminalTokenStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Override
    public String toStringOverride() {
        // secretHash is left out so the hash never reaches logs through toString.
        return String.format("%s {%s}",
                super.toStringOverride(),
                MoreObjects.toStringHelper(this)
                    .add("terminal", terminal)
                    .add("status", status)
                    .toString());
    }

}
