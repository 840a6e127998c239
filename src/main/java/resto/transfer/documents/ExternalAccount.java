/*
 * An account of a document in the exchange format: its code, by which it is resolved back on
 * import, and its name for the reader of the exported data.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DataClass;

@DataClass
public class ExternalAccount {

    private String code;

    private String name;

    public ExternalAccount() {
    }

    /**
     * @return внешнее представление счёта или null, если счёта нет
     */
    @Nullable
    public static ExternalAccount toExternal(@Nullable Account account) {
        if (account == null) {
            return null;
        }
        ExternalAccount result = new ExternalAccount();
        result.code = account.getCode();
        result.name = account.getName();
        return result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }
}
