/*
 * Kinds of alcohol items reported to the alcohol marking plugin: strong alcohol sold by volume
 * (LIQUOR) or in bottles (RETAIL_LIQUOR), draught and packed beer, and the same three bulk kinds
 * used as ingredients of cocktails.
 */
package resto.back.store.alcohol;

import resto.db.DataClass;

@DataClass
public enum AlcoholMarkingPluginAlcoholType {
    LIQUOR,
    RETAIL_LIQUOR,
    DRAUGHT_BEER,
    PACKED_BEER,
    COCKTAIL_LIQUOR,
    COCKTAIL_DRAUGHT_BEER,
    COCKTAIL_PACKED_BEER
}
