/*
 * Renders an indicator's values at a given moment as text for the mobile reports.
 */
package resto.back.reports.mobile.render;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.mobile.Indicator;

public interface IndicatorRenderer {

    @NotNull
    String render(@NotNull Indicator indicator, @NotNull Date now);
}
