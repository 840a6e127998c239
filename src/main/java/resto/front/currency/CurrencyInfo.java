/*
 * A currency as the system shows it: names (ISO, short, for the interface, of the cent), code,
 * whether it is the main currency, how sums in it are displayed, and its banknote denominations.
 */
package resto.front.currency;

import java.math.BigDecimal;
import java.util.List;

public interface CurrencyInfo {

    String getIsoName();

    void setIsoName(String isoName);

    String getShortName();

    void setShortName(String shortName);

    String getShortNameForGui();

    void setShortNameForGui(String shortNameForGui);

    String getCentName();

    void setCentName(String centName);

    String getCode();

    void setCode(String code);

    boolean isMain();

    boolean isDeleted();

    boolean isShowFractionalPart();

    void setShowFractionalPart(boolean showFractionalPart);

    boolean isShowCurrency();

    void setShowCurrency(boolean showCurrency);

    boolean isShowCurrencyAfterSum();

    void setsShowCurrencyAfterSum(boolean showCurrencyAfterSum);

    List<Integer> getDenominations();

    void setDenominations(List<Integer> denominations);

    BigDecimal getMinimumDenomination();

    void setMinimumDenomination(BigDecimal minimumDenomination);
}
