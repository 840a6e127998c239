/*
 * Carries one cash register's name, number, deletion flag, agent id and current token data, built
 * from a core CashRegister by the static convert method. Id and revision come from EntityUocDto.
 * The token string and expiration date are not fields of the core register: they are flattened
 * onto this object from a separate CashRegisterToken record looked up during conversion.
 */
package resto.evoservices.uoc.dto;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.devices.CashRegister;
import resto.devices.CashRegisterToken;
import resto.devices.CashRegisterTokensDao;
import resto.utils.DateUtils;

public class CashRegisterUocDto extends EntityUocDto {

    private String name;
    private int number;
    @Nullable
    private String stringToken;
    @Nullable
    private Date expirationDate;
    /**
     * Copied from the core register in convert. A deleted register is still converted, with this
     * flag set.
     */
    private boolean deleted;
    @Nullable
    private UUID agentId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * На уровне ядра это сущность {@link CashRegisterToken}
     */
    @Nullable
    public String getToken() {
        return stringToken;
    }

    /**
     * На уровне ядра это сущность {@link CashRegisterToken}
     */
    public void setToken(@Nullable String token) {
        this.stringToken = token;
    }

    /**
     * На уровне ядра это сущность {@link CashRegisterToken}
     */
    @Nullable
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * На уровне ядра это сущность {@link CashRegisterToken}
     */
    public void setExpirationDate(@Nullable Date expirationDate) {
        this.expirationDate = DateUtils.copyDate(expirationDate);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Nullable
    public UUID getAgentId() {
        return agentId;
    }

    public void setAgentId(@Nullable UUID agentId) {
        this.agentId = agentId;
    }
    
    /**
     * Looks up the register's token through the CashRegisterTokensDao obtained from
     * RestoServiceLocator, so conversion needs that service available at call time and does one
     * lookup per register. When no token comes back, token and expiration date are both left null
     * together. A null agent id stays null instead of being passed to toUUID.
     */
    @NotNull
    public static CashRegisterUocDto convert(@NotNull CashRegister cashRegister) {
        final CashRegisterUocDto result = new CashRegisterUocDto();
        result.setId(cashRegister.getId().toUUID());
        result.setRevision(cashRegister.getRevision());
        result.setName(cashRegister.getName());
        result.setNumber(cashRegister.getNumber());
        final CashRegisterToken token = RestoServiceLocator.get(CashRegisterTokensDao.class).tryGetTokenDeleteIfExpired(cashRegister);
        result.setToken(token == null ? null : token.getStringToken());
        result.setExpirationDate(token == null ? null : token.getExpirationDate());
        result.setDeleted(cashRegister.isDeleted());
        result.setAgentId(cashRegister.getAgentId() == null ? null : cashRegister.getAgentId().toUUID());
        return result;
    }
}
