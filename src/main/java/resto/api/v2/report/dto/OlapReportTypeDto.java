/*
 * Translates between API report type names and the engine's OlapReports values. Each constant
 * stores the name of its OlapReports value. A static map keyed by that name lets toDto accept a
 * case-insensitive string.
 */
package resto.api.v2.report.dto;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.reports.olap.OlapReports;

public enum OlapReportTypeDto {

    STOCK(OlapReports.STOCK),
    SALES(OlapReports.SALES),
    TRANSACTIONS(OlapReports.TRANSACTIONS),
    DELIVERIES(OlapReports.DELIVERIES);

    /**
     * Keys are the OlapReports names held by each constant. Collectors.toMap would throw at class
     * initialization if two constants shared one.
     */
    private static final Map<String, OlapReportTypeDto> STRING_DTO_MAP =
        Arrays.asList(OlapReportTypeDto.values()).stream().collect(Collectors.toMap(OlapReportTypeDto::getType, v -> v));

    private String type;

    OlapReportTypeDto(OlapReports type) {
        this.type = type.name();
    }

    public String getType() {
        return type;
    }

    @NotNull
    public static OlapReports fromDto(@NotNull OlapReportTypeDto reportType) {
        // The default branch covers any constant that has no case here and reports the full list
        // of supported values.
        switch (reportType) {
            case STOCK:
                return OlapReports.STOCK;
            case SALES:
                return OlapReports.SALES;
            case TRANSACTIONS:
                return OlapReports.TRANSACTIONS;
            case DELIVERIES:
                return OlapReports.DELIVERIES;
            default:
                throw new DisplayableApiException(String.format("Unsupported olap report type: %s. Supported: %s",
                        reportType, Arrays.asList(OlapReportTypeDto.values())));
        }
    }

    @NotNull
    public static OlapReportTypeDto toDto(@NotNull OlapReports type) {
        // Goes through the string lookup, so an OlapReports value with no constant here fails with
        // the same DisplayableApiException.
        return toDto(type.name());
    }

    @NotNull
    public static OlapReportTypeDto toDto(@NotNull String reportType) {
        // Locale.ROOT upper-casing makes "sales" and "Sales" both match SALES whatever the server
        // locale is. Unknown names get null here and are rejected below.
        OlapReportTypeDto result = STRING_DTO_MAP.get(reportType.toUpperCase(Locale.ROOT));
        if (result == null) {
            throw new DisplayableApiException(String.format("Unsupported OlapReports type '%s', supported value names: %s",
                    reportType, Arrays.deepToString(OlapReportTypeDto.values())));
        }
        return result;
    }
}
