/*
 * A accounting category in the list of the v2 entities API: the common entity data of EntityDto.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AccountingCategory;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AccountingCategoryDto extends EntityDto {

    @ConstructorWithoutArgs
    protected AccountingCategoryDto() {
    }

    public AccountingCategoryDto(@NotNull AccountingCategory accountingCategory) {
        super(accountingCategory);
    }
}
