/*
 * Returns the configured name of one of the corporation's five local taxes as the caption for the
 * matching sum column. It reads the corporation singleton on every call, so the result follows the
 * current settings.
 */
package resto.back.reports.olap.custom.functions.localTax;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.localTax.LocalTax;
import resto.chain.corporation.Corporation;
import resto.db.EntityManager;

public class LocalTaxSumCaptionFunction implements Function<String, String> {
    @NotNull
    private final EntityManager em;

    public LocalTaxSumCaptionFunction(@NotNull EntityManager em) {
        this.em=em;
    }

    @Nullable
    @Override
    public String apply(String strategyCanonicalId) {
        Corporation corporation = em.getSingleton(Corporation.class);
        LocalTax localTax;
        // Only the exact ids LocalTax1.Sum to LocalTax5.Sum are accepted, each mapping to the slot
        // with the same number. Any other id throws, and a null id fails in the switch itself.
        switch (strategyCanonicalId) {
            case "LocalTax1.Sum":
                localTax = corporation.getLocalTaxSettings().getLocalTax1();
                break;
            case "LocalTax2.Sum":
                localTax = corporation.getLocalTaxSettings().getLocalTax2();
                break;
            case "LocalTax3.Sum":
                localTax = corporation.getLocalTaxSettings().getLocalTax3();
                break;
            case "LocalTax4.Sum":
                localTax = corporation.getLocalTaxSettings().getLocalTax4();
                break;
            case "LocalTax5.Sum":
                localTax = corporation.getLocalTaxSettings().getLocalTax5();
                break;
            default:
                throw RestoException.format("Unsupported strategy canonical id  : %s", strategyCanonicalId);
        }

        // An unset slot gives null instead of a caption.
        return localTax != null ? localTax.getName() : null;

    }
}
