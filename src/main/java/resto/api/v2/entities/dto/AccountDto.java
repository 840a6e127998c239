/*
 * Builds a read-only API view of an accounting Account. The constructor reads the account once and
 * copies its parent link, optional corporate parent, type, system flag and custom-transactions
 * flag into fields that only getters expose. JSON reads these fields directly, while XML writes
 * only the fields marked as elements, so a new field needs both kinds of annotation to appear in
 * both formats.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AccountDto extends EntityDto {

    @XmlElement
    @Nullable
    private UUID accountParentId;

    @XmlElement
    @Nullable
    private UUID parentCorporateId;

    @XmlElement(required = true)
    @NotNull
    private AccountTypeDto type;

    @XmlElement(required = true)
    private boolean system;

    @XmlElement(required = true)
    private boolean customTransactionsAllowed;

    /**
     * Takes no arguments so a framework can create an instance before filling it; no field is set
     * here.
     */
    @ConstructorWithoutArgs
    protected AccountDto() {
    }

    public AccountDto(Account account) {
        super(account);
        // Null when the account has no parent; otherwise it is the parent's id as a UUID.
        this.accountParentId = account.getParent() == null ? null : account.getParent().getId().toUUID();
        // Only Store accounts carry a corporate parent, so for any other account this field stays
        // null.
        if (account instanceof Store) {
            this.parentCorporateId = ((Store) account).getNpeParent().getId().toUUID();
        }

        // Throws DisplayableApiException when the account type has no matching AccountTypeDto
        // constant, so construction fails rather than leaving type null.
        this.type = AccountTypeDto.fromAccountType(account.getType());
        this.system = account.isSystemAccount();
        this.customTransactionsAllowed = account.isCustomTransactionsAllowed();
    }

    @Nullable
    public UUID getAccountParentId() {
        return accountParentId;
    }

    @Nullable
    public UUID getParentCorporateId() {
        return parentCorporateId;
    }

    @NotNull
    public AccountTypeDto getType() {
        return type;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isCustomTransactionsAllowed() {
        return customTransactionsAllowed;
    }
}
