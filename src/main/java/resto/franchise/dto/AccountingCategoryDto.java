/*
 * Carries an accounting category's name, code and system flag, plus the base fields that
 * ReplicationEntityDto takes from the entity, in a form JAXB writes as an accountingCategory
 * element straight from the fields.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AccountingCategory;

@SuppressWarnings("UnusedDeclaration")
@XmlRootElement(name = "accountingCategory")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountingCategoryDto extends ReplicationEntityDto {

    /**
     * Наименование этой категории учета.
     */
    private String name;

    /**
     * Код категории в системе учета.
     */
    private String code;

    private boolean system = false;


    /**
     * Gives JAXB the no-argument constructor it needs; name and code stay null and system stays
     * false until the fields are set from outside.
     */
    private AccountingCategoryDto() {
    }

    public AccountingCategoryDto(@NotNull AccountingCategory accountingCategory) {
        super(accountingCategory);

        this.name = accountingCategory.getName();
        this.code = accountingCategory.getCode();
        this.system = accountingCategory.isSystem();
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isSystem() {
        return system;
    }
}
