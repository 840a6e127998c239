/*
 * Persistent, cached record of a numeric access token issued to one cash register. updateToken
 * builds a new token with status VALID and an expiry one day ahead, then saves it. isValid accepts
 * the token while it is not DELETED and its expiry is still after the session operation date.
 * markAsDeleted retires it by setting DELETED, pulling the expiry back to the operation date and
 * recording who did it in modifiedInfo; createdInfo is fixed when the token is constructed.
 */
package resto.devices;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.RandomStringUtils;
import org.hibernate.annotations.Type;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass(convert = false)
public class CashRegisterToken extends CachedEntity {

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CashRegister cashRegister;

    @Type(type = "resto.devices.TerminalTokenStatusMapping")
    @Column(nullable = false, length = 32)
    @org.jetbrains.annotations.NotNull
    private TerminalTokenStatus status;

    @org.jetbrains.annotations.NotNull
    private String stringToken;

    @org.jetbrains.annotations.NotNull
    private Date expirationDate;

    @Embedded
    @DefaultNull
    private final OperationInfo createdInfo;

    @Embedded
    @DefaultNull
    private OperationInfo modifiedInfo;

    /**
     * No-argument constructor for JPA loading. Every field starts null, including the final
     * createdInfo, and is filled from the stored row through field access.
     */
    protected CashRegisterToken() {
        this.cashRegister = null;
        this.status = null;
        this.stringToken = null;
        this.expirationDate = null;
        this.createdInfo = null;
    }

    private CashRegisterToken(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        super(Guid.next());
        this.cashRegister = cashRegister;
        this.status = TerminalTokenStatus.VALID;
        // 10 random digits from a cryptographically strong source
        this.stringToken = RandomStringUtils.random(10, 0, 0, false, true, null, new SecureRandom());
        // The expiry comes from the wall clock, so a token created at 10:00 lapses at 10:00 the
        // next day. isValid, however, compares against TerminalSessionImpl.getOpDate().
        java.time.LocalDateTime expirationDate = LocalDateTime.now().plusDays(1);
        this.expirationDate = DateUtils.toDate(expirationDate);
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
    }

    /**
     * Each call creates and saves a fresh token and never touches an existing token of the same
     * register.
     */
    public static CashRegisterToken updateToken(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        CashRegisterToken token = new CashRegisterToken(cashRegister);
        token.save();
        return token;
    }

    public boolean isValid() {
        // after() is strict, so an expiry equal to the operation date already counts as invalid.
        return !isDeleted() && expirationDate.after(TerminalSessionImpl.getOpDate());
    }

    public boolean isDeleted() {
        return status == TerminalTokenStatus.DELETED;
    }

    public void markAsDeleted() {
        // The state changes are wrapped between updating() and update(), the same bracket used
        // around Terminal changes in RestaurantSectionSet.
        updating();
        this.status = TerminalTokenStatus.DELETED;
        // Moving the expiry to the operation date makes isValid false on the date check as well as
        // on the status check.
        this.expirationDate = TerminalSessionImpl.getOpDate();
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        update();
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    @org.jetbrains.annotations.NotNull
    public String getStringToken() {
        return stringToken;
    }

    public void setStringToken(@org.jetbrains.annotations.NotNull String stringToken) {
        this.stringToken = stringToken;
    }

    @org.jetbrains.annotations.NotNull
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(@org.jetbrains.annotations.NotNull Date expirationDate) {
        // Goes through DateUtils.copyDate, while getExpirationDate returns the stored field
        // itself.
        this.expirationDate = DateUtils.copyDate(expirationDate);
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }
}
