/*
 * Picks the courier name shown in delivery reports from a parameter map, preferring the first key,
 * then the second, and otherwise returning the localized pickup label.
 */
package resto.back.reports.olap.custom.delivery;

import com.google.common.base.Function;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoOlapResources;

public class CourierNameFunction implements Function<Map<String, String>, String> {


    /**
     * Both keys can be replaced through setters, so the same function can read differently named
     * parameters.
     */
    private String courierNameKey = "courierName";
    private String ecsCourierNameKey = "ecsCourierName";

    @NotNull
    @Override
    public String apply(Map<String, String> parameters) {
        String courierName = parameters.get(courierNameKey);
        String ecsCourierName = parameters.get(ecsCourierNameKey);

        // Only null counts as missing. An empty courierName is returned as is and does not fall
        // back to ecsCourierName.
        if (courierName == null && ecsCourierName == null) {
            // если пусто, то подразумеваем, что был выбран самовывоз
            return LocalizationUtil.getMessage(RestoOlapResources.OlapReportValue_delivery_pickup);
        }

        // приоритет отдаём courierName
        return courierName == null ? ecsCourierName : courierName;
    }

    public String getCourierNameKey() {
        return courierNameKey;
    }

    public void setCourierNameKey(String courierNameKey) {
        this.courierNameKey = courierNameKey;
    }

    public String getEcsCourierNameKey() {
        return ecsCourierNameKey;
    }

    public void setEcsCourierNameKey(String ecsCourierNameKey) {
        this.ecsCourierNameKey = ecsCourierNameKey;
    }
}
