/*
 * A counteragent (supplier, client or employee) of a money movement in the exchange format: its
 * code, name and taxpayer id.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.front.User;

@DataClass
public class ExternalCounteragent {

    private String code;

    private String name;

    private String inn;

    public ExternalCounteragent() {
    }

    /**
     * @return контрагент в формате обмена или null, если контрагента нет
     */
    @Nullable
    public static ExternalCounteragent toExternal(@Nullable User user) {
        if (user == null) {
            return null;
        }
        ExternalCounteragent result = new ExternalCounteragent();
        result.code = user.getCode();
        result.name = user.getName();
        result.inn = user.getTaxpayerIdNumber();
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }
}
